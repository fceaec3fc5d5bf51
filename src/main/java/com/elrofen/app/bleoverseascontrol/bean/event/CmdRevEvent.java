/*
 * Pairs a data string with a BleService.RevResult value. These are the same two types as in
 * CmdReportEvent, under different field names.
 */
package com.elrofen.app.bleoverseascontrol.bean.event;

import com.elrofen.app.bleoverseascontrol.service.BleService;

public class CmdRevEvent {

    public String data;
    public BleService.RevResult object;

    public CmdRevEvent(String data, BleService.RevResult object) {
        this.data = data;
        this.object = object;
    }
}
