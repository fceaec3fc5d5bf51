package com.elrofen.app.bleoverseascontrol.policy.http.back;

public interface OnGetCodeBack {
    void backSuccess();

    void backFail(int code, String msg);
}
