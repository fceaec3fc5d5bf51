/*
 * Shares binding details as static fields: version, model, IMEI, key and timestamp strings, a
 * packet counter starting at 1, and the current Bluetooth device and GATT connection.
 */
package com.elrofen.app.bleoverseascontrol.data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public class BindData {

    //软件版本号
    public static String appVersion;

    //型号
    public static String devModel;

    //包序号
    public static int CMD_NO = 1;

    //imei号码
    public static String imei;

    //公钥
    public static String publicKey;

    //时间戳
    public static String time;

    /**
     * Both fields stay null until assigned, since nothing here initializes them.
     */
    public static BluetoothDevice bleDevice;
    public static BluetoothGatt bleDevGatt;

}
