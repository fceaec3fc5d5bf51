/*
 * Wraps the signed-in account's server calls. Each static method posts to an api path through
 * HttpManager.post with an argument string, then turns the reply into the typed callback the
 * screen passed in. Success replies are parsed with Gson; failures pass the server's code and
 * message straight through unchanged. Only requestGetUserInfo changes shared state, storing the
 * first profile in AccountData.info before its callback runs. The last two calls hand their reply
 * to HttpManager.plain instead of an inline Reply.
 */
package com.elrofen.app.bleoverseascontrol.policy.http;

import com.elrofen.app.bleoverseascontrol.bean.CarInformation;
import com.elrofen.app.bleoverseascontrol.bean.DeviceIsBanding;
import com.elrofen.app.bleoverseascontrol.bean.PersonalInfo;
import com.elrofen.app.bleoverseascontrol.data.AccountData;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnUserCarInfoBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.user.OnBandingDevice;
import com.elrofen.app.bleoverseascontrol.policy.http.back.user.OnBindMobileBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.user.OnUserInfoBack;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** The signed-in account's calls (the server answers 100010 without a logged-in session). */
public class UserHttpManager {

    /** The profile; the signed-in user's info is kept in AccountData.info, where the screens edit it. */
    public static void requestGetUserInfo(final OnUserInfoBack back) {
        // Posts with an empty argument string: the profile call sends no fields of its own.
        HttpManager.post("api/user/info", "", new HttpManager.Reply() {
            @Override
            void ok(JSONObject json) throws JSONException {
                // Here data is an array, not an object; getJSONArray throws JSONException if it is
                // missing or of another type, which ok is declared to pass on.
                List<PersonalInfo> info = new Gson().fromJson(json.getJSONArray("data").toString(),
                        new TypeToken<List<PersonalInfo>>() {
                        }.getType());
                // An empty array leaves AccountData.info as it was, yet the empty list still
                // reaches backSuccess.
                if (info.size() > 0) {
                    // Stored before backSuccess, so the callback already sees the new profile in
                    // AccountData.info.
                    AccountData.info = info.get(0);
                }
                back.backSuccess(info);
            }

            @Override
            void fail(int code, String msg) {
                back.backFail(code, msg);
            }
        });
    }

    public static void requestGetUserCarInfo(final OnUserCarInfoBack back) {
        HttpManager.post("api/user/cars", "", new HttpManager.Reply() {
            @Override
            void ok(JSONObject json) throws JSONException {
                // The car list sits one level deeper than the profile: data is an object whose own
                // data field holds the array, matching the CarInformation.DataBeanX.DataBean
                // nesting.
                List<CarInformation.DataBeanX.DataBean> cars = new Gson().fromJson(
                        json.getJSONObject("data").getJSONArray("data").toString(),
                        new TypeToken<List<CarInformation.DataBeanX.DataBean>>() {
                        }.getType());
                back.backSuccess(cars);
            }

            @Override
            void fail(int code, String msg) {
                back.backFail(code, msg);
            }
        });
    }

    /** Unbinds the car from the account; the reply's e is 0 when it was bound and is removed. */
    public static void requestRemoveCar(String imei, final OnBandingDevice back) {
        // Arguments are appended as &name=value pairs, each value URL-encoded so an & or = inside
        // the IMEI cannot split the field.
        HttpManager.post("api/user/car/remove", "&car=" + HttpManager.getUrlEncode(imei), new HttpManager.Reply() {
            @Override
            void ok(JSONObject json) {
                // The whole reply, not only its data field, is mapped to DeviceIsBanding, so that
                // class must match the reply's top-level keys.
                back.backSuccess(new Gson().fromJson(json.toString(), DeviceIsBanding.class));
            }

            @Override
            void fail(int code, String msg) {
                back.backFail(code, msg);
            }
        });
    }

    public static void requestBindMobile(String mobile, String code, final OnBindMobileBack back) {
        // Mobile and code are each URL-encoded; OnBindMobileBack adds nothing to OnResultBack, so
        // back hears only success or the server's code and message.
        HttpManager.post("api/user/bind", "&mobile=" + HttpManager.getUrlEncode(mobile) + "&code=" + HttpManager.getUrlEncode(code),
                HttpManager.plain(back));
    }

    /** Records a car's new Bluetooth key on the server. */
    public static void requestModifyPassword(String imei, String bluetoothKey, final OnBindMobileBack back) {
        // Same argument form as requestRemoveCar; the key is URL-encoded like the IMEI, since a
        // key may hold characters that would break the argument string.
        HttpManager.post("api/user/car/key", "&car=" + HttpManager.getUrlEncode(imei) + "&key=" + HttpManager.getUrlEncode(bluetoothKey),
                HttpManager.plain(back));
    }
}
