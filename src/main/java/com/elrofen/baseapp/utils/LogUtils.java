/*
 * Thin pass-throughs to android.util.Log at info and warning level, with tag and message
 * unchanged.
 */
package com.elrofen.baseapp.utils;

import android.util.Log;

public class LogUtils {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
