/*
 * Update-check answer: one overload for an up-to-date app, one carrying the newer build, and a
 * failure with code and message.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back;

public interface OnApkUpdateBack {
    /** The app is current. */
    void backSuccess();

    /** A newer version: its name, apk address, notes, size in bytes and whether it is forced. */
    void backSuccess(String versionCode, String apkUrl, String updateContent, long size, boolean isForce);

    void backFailed(int code, String msg);
}
