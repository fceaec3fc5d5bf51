/*
 * Base of the empty callback interfaces, such as OnBindMobileBack, OnLogoutBack and
 * OnPasswordLoginBack.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back;

/** A call's answer when the caller only hears success or the server's error. */
public interface OnResultBack {
    void backSuccess();

    void backFail(int code, String msg);
}
