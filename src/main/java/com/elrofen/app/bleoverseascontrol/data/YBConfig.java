/*
 * Holds static settings: a mode flag starting at 0, a stored SN, and two version strings that stay
 * null until set.
 */
package com.elrofen.app.bleoverseascontrol.data;

public class YBConfig {

    //是否显示永邦控车的模式
    public static int YB_SHOW_MODE = 0;

    //用户自定义存储的SN
    public static String SN = "00000000000000";

    public static String softVersion;

    public static String wareVersion;

}
