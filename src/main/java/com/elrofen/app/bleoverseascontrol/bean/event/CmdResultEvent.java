/*
 * Reports whether an integer command succeeded. isSuccess defaults to false, but the only
 * constructor always overwrites it.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

public class CmdResultEvent {

    public int cmd;
    public boolean isSuccess = false;

    public CmdResultEvent(int cmd, boolean isSuccess) {
        this.cmd = cmd;
        this.isSuccess = isSuccess;
    }
}
