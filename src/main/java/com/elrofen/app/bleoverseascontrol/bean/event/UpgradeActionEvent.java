/*
 * Event carrying what an UpgradeFrame is built from, the type and the file path, plus whether to
 * start or stop.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

/**
 * Asks BleService to start (action 0) or stop (any other action) a controller upgrade of the
 * given type from the file at path.
 */
public class UpgradeActionEvent {
    public int type;
    public int action;
    public String path;

    public UpgradeActionEvent(int type, int action, String path) {
        this.type = type;
        this.action = action;
        this.path = path;
    }
}
