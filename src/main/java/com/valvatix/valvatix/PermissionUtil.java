package com.valvatix.valvatix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Static helpers for checking and requesting runtime permissions.
 */
public class PermissionUtil {

    /**
     * Tests whether a list of permissions are all allowed.
     *
     * @param permissions array of strings representing the required permissions
     * @return true if all the permissions are granted and false if one or more denied or the list is empty
     */
    public static boolean hasPermissions(Context context,
                                         final String[] permissions) {
        // Starting at false makes an empty array return false. The loop stops at the first
        // permission that is not granted.
        boolean granted = false;
        for (String permission : permissions) {
            granted = (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
            if (!granted) {
                return false;
            }
        }
        return granted;
    }

    /**
     * Requests the given permissions.
     *
     * @param activity          Activity to display the UI
     * @param permissions array of strings representing the required permissions
     * @param requestCode   request code for requesting permission
     */
    public static void requestPermissions(Activity activity, final String[] permissions, final int requestCode) {
        // The result arrives later, in the activity's permission callback, carrying this
        // requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
