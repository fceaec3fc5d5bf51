/*
 * Holds a single integer state code. With no constructor declared, the code starts at 0.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

public class BleDevStateEvent {
    public int code;
}
