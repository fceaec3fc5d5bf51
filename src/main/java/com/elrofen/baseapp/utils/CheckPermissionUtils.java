/*
 * One static helper that opens the system app-details settings screen for the calling app, using
 * the activity's package name.
 */
package com.elrofen.baseapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class CheckPermissionUtils {

    /** Opens this app's page in the system settings, where the user can grant what was refused. */
    public static void requestJumpToPermissionSetView(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings screen identifies the app by a "package" scheme URI that carries its
        // package name.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
