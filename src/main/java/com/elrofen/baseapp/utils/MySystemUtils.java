/*
 * Reads the running package's versionName from PackageManager, and turns a null value or a failed
 * lookup into an empty string.
 */
package com.elrofen.baseapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class MySystemUtils {

    /** The manifest's versionName, or "" if the package cannot be read. */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
