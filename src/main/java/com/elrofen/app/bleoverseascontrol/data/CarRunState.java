/*
 * Stores vehicle running figures, such as speed, mileage, battery readings, temperatures and AD
 * values, in mutable static fields readable from anywhere in the process.
 */
package com.elrofen.app.bleoverseascontrol.data;

public class CarRunState {
    /**
     * Speed and the three mileages are floats. Every numeric field here starts at 0 until
     * assigned, except lock, which starts at 1.
     */
    public static float speed;
    public static float totalMileage;
    public static float curMileage;
    public static float surplusMileage;
    public static int eleCoreHigh;
    public static int eleCoreLow;
    public static int motorPattern;
    public static int lightingCar;
    /**
     * power and soh are plain ints with no range enforced in this class.
     */
    public static int power;
    public static int soh;
    public static int rideTime;
    //辅刹AD左
    public static int brakeADLeft;
    //辅刹AD右
    public static int brakeADRight;
    //加速AD
    public static int accelerateAD;
    //循环次数低位
    public static int cycleIndex;
    //电压
    public static long voltage;
    //电池电流
    public static long current;
    //充电MOS温度
    public static int chargeMos;
    //放电MOS温度
    public static int dischargeMos;
    //充电标志位
    public static int chargeFlag;
    //电池MOS温度
    public static int mosTemp;
    //其他的电池温度
    public static int otherTemp;
    //是否连接
    public static boolean isConnect = false;
    //车是否加锁
    public static int lock = 1;
}
