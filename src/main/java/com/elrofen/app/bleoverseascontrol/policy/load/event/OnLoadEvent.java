/*
 * A plain holder handed through EventBus; both public fields are set by the constructor from the
 * code and the object passed in.
 */
package com.elrofen.app.bleoverseascontrol.policy.load.event;

/**
 * Download state posted by LoadManager. obj is the FileInfo being downloaded.
 * code: 0 started, 2 progress, 3 paused, 6 finished, 1 could not start, 5 broke off,
 * 4 closes the progress dialog.
 */
public class OnLoadEvent {
    public int code;
    public Object obj;

    public OnLoadEvent(int code, Object obj) {
        this.code = code;
        this.obj = obj;
    }
}
