/*
 * Sends the overseas account commands through the server's shared api/cmd path and passes the raw
 * JSON reply, or the error code and message, to the caller's callback.
 */
package com.elrofen.app.bleoverseascontrol.policy.http;

import android.content.Context;

import com.elrofen.app.bleoverseascontrol.policy.http.back.OnRequestBack;

import org.json.JSONObject;

/**
 * The overseas (email) calls: cmd 111 register, 112 login, 113 reset password, 408 send mail code, 409 check it.
 * params is the "&key=value..." text the screen built, sent as it is.
 */
public class ForeignHttpManager {

    public static void requestHttp(Context context, int cmd, String params, final OnRequestBack back) {
        // For cmd 112 with params "&email=a%40b.c", the form ends in "&cmd=112&email=a%40b.c";
        // params must start with '&' and hold already-encoded values.
        HttpManager.post("api/cmd", "&cmd=" + cmd + params, new HttpManager.Reply() {
            @Override
            void ok(JSONObject json) {
                back.backSuccess(json);
            }

            @Override
            void fail(int code, String msg) {
                back.backFailed(code, msg);
            }
        });
    }
}
