/*
 * Keeps a static list of screens. addActivity adds each screen only once. finishAllActivity
 * finishes every listed screen that is not already finishing, then empties the list. Entries are
 * removed only there, so finished screens stay listed until that call.
 */
package com.elrofen.baseapp.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the opened screens so that logout can close them all.
 */
public class ActivityManagerUtils {
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        // BaseActivity reruns onCreate on a language change, so a screen may be added twice.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void finishAllActivity() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
