/*
 * Thin readers of Build constants for device details; the values come from the system image.
 */
package com.elrofen.app.bleoverseascontrol.util;

import android.os.Build;

public class EquipmentUtils {

    /** The Android version, e.g. "14". */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
