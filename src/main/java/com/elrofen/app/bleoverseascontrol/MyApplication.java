/*
 * Sets up, at process start, the values every server request reads. These are a phone id made once
 * per install and kept in shared preferences, the app's version name, and the server public key,
 * which is fetched in the background. HttpManager.call puts imei and publicKey into each request
 * it sends. Until the api/rsa reply arrives, publicKey is still "" and requests go out with an
 * empty key.
 */
package com.elrofen.app.bleoverseascontrol;

import android.app.Application;
import android.content.Context;

import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.baseapp.utils.MySystemUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import java.util.UUID;

/**
 * Holds what every request carries: this phone's id and the server key it was given.
 */
public class MyApplication extends Application {
    /** The key of the web page (H5) the next page request asks for. */
    public static String h5Key = "";
    public static String publicKey = "";
    public static String imei = "";
    public static String appVersion = "";
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so static helpers such as FileManager and HttpManager.deliver can reach resources
        // without being handed a Context; it stays null until onCreate runs.
        context = getApplicationContext();
        SharedPreferencesUtils preferences = SharedPreferencesUtils.getInstance(this);
        imei = (String) preferences.getValue("imei", "");
        // Made once per install and kept, so the server sees the same phone every time.
        if (imei.length() == 0) {
            imei = UUID.randomUUID().toString();
            preferences.save("imei", imei);
        }
        appVersion = MySystemUtils.getAppVersionName(this);
        // onCreate does not wait for this; the key is stored later, when the reply is handled on
        // the main thread.
        requestGetRsa();
    }

    public static Context getContext() {
        return context;
    }

    public static void requestGetRsa() {
        requestGetRsa(null);
    }

    /** Fetches the server key for this phone and keeps it before passing the answer on. */
    public static void requestGetRsa(final OnGetRsaBack back) {
        HttpManager.requestRsa(new OnGetRsaBack() {
            @Override
            public void backSuccess(int code, int status, String key) {
                // Stored before the caller's callback runs, so a request the callback makes
                // already carries the new key; on failure the previous key is kept.
                publicKey = key;
                if (back != null) {
                    back.backSuccess(code, status, key);
                }
            }

            @Override
            public void backFail(int code, String msg) {
                if (back != null) {
                    back.backFail(code, msg);
                }
            }
        });
    }
}
