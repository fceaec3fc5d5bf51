/*
 * Carries a scan code from 1 to 5 with an optional payload object. Codes 1 and 2 are requests and
 * codes 3 to 5 are results.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

public class BleDevScanEvent {

    public final static int REQUEST_SCAN_DEV = 1;
    public final static int REQUEST_STOP_SCAN_DEV = 2;

    public final static int RESULT_DISCOVER_AIM_DEV = 3;
    public final static int RESULT_NOT_DISCOVER_AIM_DEV = 4;
    public final static int RESULT_DISCOVER_LIST_DEV = 5;

    public int code = 0;
    public Object obj;

    public BleDevScanEvent(int code, Object obj) {
        this.code = code;
        this.obj = obj;
    }
}
