/*
 * Defines string key constants. Each value equals its own field name except agreeSelect, whose
 * value is agree_select.
 */
package com.elrofen.app.bleoverseascontrol.data;

public class SharedContans {

    public static final String isFirstIn = "isFirstIn";
    public static final String agreeSelect = "agree_select";

    public static final String userName = "userName";
    public static final String isShowGuide = "isShowGuide";
    public static final String isControlStatus = "isControlStatus";
    public static final String isExitApp = "isExitApp";
}
