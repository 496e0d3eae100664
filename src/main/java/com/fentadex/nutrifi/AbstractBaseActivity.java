package com.fentadex.nutrifi;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Base of the app's screens: permission checks that ask for a permission when it is missing.
 */
public abstract class AbstractBaseActivity extends AppCompatActivity {

    /**
     * Returns whether the permission is granted; when it is not, asks the user for it with the
     * given request code.
     */
    protected boolean checkPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // A false return only means the dialog was shown; the user's answer arrives later in
        // onRequestPermissionsResult with this request code, where the caller must act.
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return false;
    }
}
