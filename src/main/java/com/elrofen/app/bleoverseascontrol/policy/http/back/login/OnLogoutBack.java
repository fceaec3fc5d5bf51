package com.elrofen.app.bleoverseascontrol.policy.http.back.login;

public interface OnLogoutBack {
    void backSuccess();

    void backFail(int code, String msg);
}
