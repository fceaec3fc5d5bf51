/*
 * Checks whether a service with the given fully qualified class name is among the running services
 * that ActivityManager reports, by scanning the whole list for an exact match.
 */
package com.elrofen.app.bleoverseascontrol.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtiles {

    /** Whether a service of this app with the full class name className is running. */
    public static boolean isServiceRunning(String className, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit asks for every entry, so the list is never cut short
        // before the match.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            // The match is exact and case-sensitive, so a short class name without its package
            // never matches.
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
