/*
 * Starts the system Bluetooth settings screen from the caller's activity; nothing waits for a
 * result or checks whether Bluetooth came on.
 */
package com.elrofen.app.bleoverseascontrol.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class ExternalViewUtils {

    /** Opens the system Bluetooth settings, where the user can switch Bluetooth on. */
    public static void jumpToBleOpenView(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }
}
