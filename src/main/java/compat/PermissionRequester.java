package compat;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public abstract class PermissionRequester {
    /**
     * Asks Android for the permissions; the result arrives in the activity's
     * onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
