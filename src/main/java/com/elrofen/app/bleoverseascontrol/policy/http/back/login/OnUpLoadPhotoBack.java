/*
 * Success gives a list of URL strings; failure gives the server's code and message.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back.login;

import java.util.List;

public interface OnUpLoadPhotoBack {
    void backSuccess(List<String> urls);

    void backFail(int code, String msg);
}
