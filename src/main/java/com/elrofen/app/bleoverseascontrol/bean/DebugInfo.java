/*
 * Process-wide static switches; a change affects every check made after it.
 */
package com.elrofen.app.bleoverseascontrol.bean;

public class DebugInfo {
    /** true: the overseas screens (email accounts); false: the domestic ones (phone accounts). */
    public static boolean isForeign = true;
    public static boolean isShowGuide = false;
}
