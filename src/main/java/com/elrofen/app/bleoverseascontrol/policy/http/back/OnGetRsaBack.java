/*
 * Success carries the reply's code, a status and the public key text; failure the code and
 * message.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back;

public interface OnGetRsaBack {
    void backSuccess(int code, int status, String publicKey);

    void backFail(int code, String msg);
}
