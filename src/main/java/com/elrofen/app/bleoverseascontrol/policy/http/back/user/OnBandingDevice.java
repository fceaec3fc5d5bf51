/*
 * Receives the whole reply mapped to DeviceIsBanding by requestRemoveCar; failure gives the code
 * and message.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back.user;

import com.elrofen.app.bleoverseascontrol.bean.DeviceIsBanding;

public interface OnBandingDevice {
    void backSuccess(DeviceIsBanding result);

    void backFail(int code, String msg);
}
