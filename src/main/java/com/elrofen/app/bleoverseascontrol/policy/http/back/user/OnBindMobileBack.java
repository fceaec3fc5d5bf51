package com.elrofen.app.bleoverseascontrol.policy.http.back.user;

public interface OnBindMobileBack {
    void backSuccess();

    void backFail(int code, String msg);
}
