/*
 * Holds mutable static BLE settings: two name and password strings, the send interval, the
 * adaptive interval bounds, the first-wait delay, a stored SN and a mode value.
 */
package com.elrofen.app.bleoverseascontrol.data;

public class BLEConfig {


    public static String NAME_NEW = "OKAI111";

    public static String NEW_PWD = "ES200BT";

    //控车的发送间隔
    public static int SPACE = 300;

    //自适应机制中的最大的间隔
    public static int MAX_SPACE = 100;

    //自适应机制中的最小的间隔
    public static int MIN_SPACE = 30;

    //第一次收不到数据的等待时间，设置个1200
    public static int DELAY = 1200;


    //用户自定义存储的SN
    public static String SN = "00000000000000";

    public static String PWD = "OKAIYLBT";

    /**
     * mode has no initializer, so it reads 0 until assigned.
     */
    public static int mode;
}
