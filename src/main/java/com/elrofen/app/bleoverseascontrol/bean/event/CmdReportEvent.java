/*
 * Bundles a command string with a BleService.RevResult value. Both fields are public, are set by
 * the constructor and can be changed afterwards.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

import com.elrofen.app.bleoverseascontrol.service.BleService;

public class CmdReportEvent {

    public BleService.RevResult revResult;
    public String cmdStr = null;

    public CmdReportEvent(String cmdStr, BleService.RevResult revResult) {
        this.cmdStr = cmdStr;
        this.revResult = revResult;
    }
}
