/*
 * Unlike OnResultBack, success reports a type string; failure gives the code and message.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back.login;

public interface OnRegisterBack {
    /** "login" for a known phone, "register" for a new one. */
    void backSuccess(String type);

    void backFail(int code, String msg);
}
