/*
 * Success hands over an UpdateInformation; failure uses backFailed with code and message.
 */
package com.elrofen.app.bleoverseascontrol.port;

import com.elrofen.app.bleoverseascontrol.bean.UpdateInformation;

public interface OnHardwareUpdateBack {
    void backSuccess(UpdateInformation info);

    void backFailed(int code, String msg);
}
