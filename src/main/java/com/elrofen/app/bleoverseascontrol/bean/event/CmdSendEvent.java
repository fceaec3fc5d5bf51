/*
 * Wraps one integer command code in a public mutable field set by the constructor.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

public class CmdSendEvent {

    public int cmd;

    public CmdSendEvent(int cmd) {

        this.cmd = cmd;
    }
}
