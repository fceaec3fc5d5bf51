/*
 * Success carries no value; its failure method is backFailed, not OnResultBack's backFail, so the
 * two are not interchangeable.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back;

public interface OnGetDeviceIdBack {
    void backSuccess();

    void backFailed(int code, String msg);
}
