package com.elrofen.app.bleoverseascontrol.policy.http.back.login;

public interface OnRetryPasswordBack {
    void backSuccess();

    void backFail(int code, String msg);
}
