/*
 * Holds one static flag, isLight, which starts as false.
 */
package com.elrofen.app.bleoverseascontrol.data;

//照相机变量
public class CameraData {
    public static boolean isLight;
}
