/*
 * Success hands over one URL string; failure gives the server's code and message.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back;

public interface OnGetH5UrlBack {
    void backSuccess(String url);

    void backFail(int code, String msg);
}
