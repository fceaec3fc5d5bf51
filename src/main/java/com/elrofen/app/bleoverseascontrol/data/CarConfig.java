package com.elrofen.app.bleoverseascontrol.data;

/**
 * Shared mutable state: every field is static and non-final, so a write anywhere is seen
 * everywhere. The int flags start at 0, and errCode and the version strings start null.
 */
public class CarConfig {
    //车的刷新间隔
    public static int SPACE = 200;

    //自适应机制中的正式发送等待回应时间
    public static int WAIT_TIME = 0;


    //用户自定义存储的SN
    public static String SN = "00000000000000";
    //停标志
    public static boolean isOpen;
    /**
     * 开锁答复
     */
    public static int carOpenMode = 0;
    /**
     * 落锁答复
     */
    public static int carLockMode = 0;

    /**
     * 巡航按钮
     */
    public static int carCruise = 0;
    //全锁不了1  可以落锁0
    public static int allLock = 0;
    //巡航答复
    public static int MAX_SPEED = 0;

    //模式切换
    public static int carSwitchMode = 0;

    //增模式答复标志以及模式值
    public static int ADD_MODE = 0;
    //故障码
    public static String errCode;
    //诊断电控ID
    public static String controlSV;
    //电控厂家
    public static String controlWV;
    //诊断BMS的ID
    public static String bmsSV;
    //BMS版本
    public static String bmsWV;
    //永邦故障码
    public static String ybCode = "0";
    //车子屏幕密码
    public static String PWD = "OKAI_CAR";
    //车名称
    public static String typeName = "ES200T";

}
