/*
 * Pairs an integer code with an optional payload object. The code is one of the constants below:
 * requests run from 16 to 23, and replies run from 129 to 146.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

public class BleComDataEvent {

    /**
     * Request codes run consecutively from 16. Each has an OK and a FAIL reply code below, except
     * the test mode change, which has only a FAIL code (144).
     */
    public final static int REQUEST_QUERY_BIKE = 16;
    public final static int REQUEST_BIND_BAR_CODE = 17;
    public final static int REQUEST_BIND_QR_CODE = 18;
    public final static int REQUEST_ASK_BIND_INFO = 19;
    public final static int REQUEST_TURN_OFF = 20;
    public final static int REQUEST_CHANGE_MODE = 21;
    public final static int REQUEST_CHANGE_MODE_TEST = 22;
    public final static int REQUEST_QUERY_ICC_ID = 23;

    public final static int BACK_QUERY_BIKE_OK = 129;
    public final static int BACK_QUERY_BIKE_FAIL = 130;
    public final static int BACK_BIND_BAR_CODE_OK = 131;
    public final static int BACK_BIND_BAR_CODE_FAIL = 132;
    public final static int BACK_BIND_QR_CODE_OK = 133;
    public final static int BACK_BIND_QR_CODE_FAIL = 134;
    public final static int BACK_ASK_BIND_QR_CODE_OK = 135;
    public final static int BACK_ASK_BIND_QR_CODE_FAIL = 136;
    public final static int BACK_TURN_OFF_OK = 137;
    public final static int BACK_TURN_OFF_FAIL = 138;
    /**
     * Numbering jumps from 138 to 142 here, so 139 to 141 match no constant in this class.
     */
    public final static int BACK_CHANGE_MODE_OK = 142;
    public final static int BACK_CHANGE_MODE_FAIL = 143;
    public final static int BACK_CHANGE_MODE_TEST_FAIL = 144;
    public final static int BACK_QUERY_ICC_ID_OK = 145;
    public final static int BACK_QUERY_ICC_ID_FAIL = 146;

    public int code;
    /**
     * The payload's type depends on the code. It stays null when the one-argument constructor is
     * used.
     */
    public Object obj;

    public BleComDataEvent(int code, Object obj) {
        this.code = code;
        this.obj = obj;
    }

    public BleComDataEvent(int code) {
        this.code = code;
    }
}
