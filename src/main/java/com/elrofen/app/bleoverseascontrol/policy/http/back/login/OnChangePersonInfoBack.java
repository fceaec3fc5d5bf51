package com.elrofen.app.bleoverseascontrol.policy.http.back.login;

public interface OnChangePersonInfoBack {
    void backSuccess();

    void backFail(int code, String msg);
}
