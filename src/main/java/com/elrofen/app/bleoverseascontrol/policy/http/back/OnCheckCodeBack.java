package com.elrofen.app.bleoverseascontrol.policy.http.back;

public interface OnCheckCodeBack {
    void backSuccess();

    void backFail(int code, String msg);
}
