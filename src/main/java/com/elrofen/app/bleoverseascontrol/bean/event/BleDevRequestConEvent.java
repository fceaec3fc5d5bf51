/*
 * Event passed between screens and BleService; obj is untyped, so receivers cast it according to
 * code.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

/**
 * Connection requests to BleService (0 connect to the address in obj, 1 disconnect) and the
 * states it answers with (2 to 6).
 */
public class BleDevRequestConEvent {
    public int code;
    public Object obj;

    public BleDevRequestConEvent(int code, Object obj) {
        this.code = code;
        this.obj = obj;
    }
}
