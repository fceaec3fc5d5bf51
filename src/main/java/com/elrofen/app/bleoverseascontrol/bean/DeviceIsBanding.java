/*
 * Read-only holder of the unbind reply's single field.
 */
package com.elrofen.app.bleoverseascontrol.bean;

/**
 * The server's answer to an unbind; e is 0 when it is done.
 */
public class DeviceIsBanding {
    private int e;

    public int getE() {
        return e;
    }
}
