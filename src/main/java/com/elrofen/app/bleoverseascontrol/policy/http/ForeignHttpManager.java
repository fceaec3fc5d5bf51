package com.elrofen.app.bleoverseascontrol.policy.http;

import android.content.Context;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnRequestBack;

import org.json.JSONObject;

/**
 * The overseas (email) calls: cmd 111 register, 112 login, 113 reset password, 408 send mail code, 409 check it.
 * params is the "&key=value..." text the screen built, sent as it is.
 */
public class ForeignHttpManager {

    public static void requestHttp(Context context, int cmd, String params, OnRequestBack back) {
        request(cmd, params, back, true);
    }

    private static void request(final int cmd, final String params, final OnRequestBack back, final boolean mayRetry) {
        HttpManager.post("api/cmd", "&cmd=" + cmd + params, new HttpManager.Reply() {
            @Override
            void ok(JSONObject json) {
                back.backSuccess(json);
            }

            @Override
            void fail(int code, String msg) {
                // The overseas screens do not refresh the key themselves: fetch it once and send again.
                if (mayRetry && (code == 100006 || code == 100009)) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            request(cmd, params, back, false);
                        }

                        @Override
                        public void backFail(int code, String msg) {
                            back.backFailed(code, msg);
                        }
                    });
                } else {
                    back.backFailed(code, msg);
                }
            }
        });
    }
}
