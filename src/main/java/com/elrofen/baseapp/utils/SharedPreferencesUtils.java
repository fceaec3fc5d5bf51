/*
 * Wraps the private preferences file "app_config". save picks the put method from the value's
 * runtime type, and getValue picks the getter from the default's type. Booleans and Integers are
 * stored as such; anything else, e.g. a Long 5L, is stored as its text "5" and must be read back
 * with a String default.
 */
package com.elrofen.baseapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings file. A value is read back as the type of the default given for it.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "app_config";
    private final SharedPreferences sp;

    private SharedPreferencesUtils(Context context) {
        // Using the application context means the wrapper never holds on to an activity.
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** A light wrapper; Android caches the file itself, so no instance is kept across contexts. */
    public static SharedPreferencesUtils getInstance(Context context) {
        return new SharedPreferencesUtils(context);
    }

    public void save(String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply writes to disk in the background; reads see the new value at once.
        editor.apply();
    }

    public Object getValue(String key, Object defaultValue) {
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        }
        // A null default ends here and returns null for a missing key. A default of any other
        // type, e.g. a Long, fails the cast with ClassCastException.
        return sp.getString(key, (String) defaultValue);
    }
}
