/*
 * Success passes the raw JSONObject unparsed; failure uses backFailed with the code and message.
 */
package com.elrofen.app.bleoverseascontrol.policy.http.back;

import org.json.JSONObject;

public interface OnRequestBack {
    void backSuccess(JSONObject json);

    void backFailed(int code, String msg);
}
