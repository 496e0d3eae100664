package com.fentadex.nutrifi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fentadex.nutrifi.services.GcmRegistrationService;

/** The home screen after sign-in; it makes sure the push token reaches the server. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every creation, rotation included, so the registration service can be
        // started many times.
        startService(new Intent(this, GcmRegistrationService.class));
    }
}
