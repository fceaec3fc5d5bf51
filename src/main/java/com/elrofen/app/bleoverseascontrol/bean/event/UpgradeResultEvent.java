/*
 * Reports an upgrade outcome as SUCCESS, FAILED or UPDATE, together with a message.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

public class UpgradeResultEvent {

    public int result = SUCCESS;
    public String msg;
    /**
     * The constructor does not set percent, so it stays 0 until assigned directly.
     */
    public int percent;

    public static final int SUCCESS = 0x00;
    public static final int FAILED = 0x01;
    public static final int UPDATE = 0x02;


    public UpgradeResultEvent(int result, String msg) {
        this.result = result;
        this.msg = msg;
    }
}
