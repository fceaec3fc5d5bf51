/*
 * One null-safe emptiness check that does not trim its input.
 */
package com.elrofen.baseapp.utils;

public class StringUtils {

    /** null and "" are empty; " " is not. */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
