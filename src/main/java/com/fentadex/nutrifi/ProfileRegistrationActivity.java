package com.fentadex.nutrifi;

import androidx.appcompat.app.AppCompatActivity;

/** A screen that the app opens; its content is not part of this source. */
public class ProfileRegistrationActivity extends AppCompatActivity {
}
