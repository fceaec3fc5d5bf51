/*
 * Talks to the account server. Each public request method builds a URL-encoded form fragment and
 * hands it to post() together with a Reply adapter. post() queues the work on one background
 * thread, call() does the HTTP exchange with imei and publicKey added, and deliver() moves to the
 * main looper. There a reply with code 0 goes to Reply.ok and any other to Reply.fail. Network,
 * HTTP and parse errors all become fail(-1) with the http_request_fail text.
 */
package com.elrofen.app.bleoverseascontrol.policy.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.PersonalInfo;
import com.elrofen.app.bleoverseascontrol.bean.UpdateInformation;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnApkUpdateBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnCheckCodeBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetCodeBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetDeviceIdBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetH5UrlBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnResultBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnChangePersonInfoBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnLogoutBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnPasswordLoginBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnRegisterBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnRetryPasswordBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnUpLoadPhotoBack;
import com.elrofen.app.bleoverseascontrol.port.OnHardwareUpdateBack;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

/**
 * The account server's calls. Each request is a form POST to SERVER_URL + "api/..." carrying this phone's id and the
 * public key it holds; the reply is JSON {"code","msg","data"}. Work runs on a thread, callbacks on the main thread.
 */
public class HttpManager {
    /** The account server: this machine by default; tests point it at their own port. */
    public static String SERVER_URL = "http://127.0.0.1:8090/";
    /** One request at a time, so replies come back in the order the calls were made. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /** What a call does with a reply whose code is 0, or with an error code and the server's message. */
    abstract static class Reply {
        /**
         * May throw JSONException for a missing or mistyped key; deliver turns that into fail(-1,
         * ...) instead of crashing the main thread.
         */
        abstract void ok(JSONObject json) throws JSONException;

        /**
         * code is the server's code, or -1 for a network, I/O or parse failure; msg is the
         * server's msg or the local http_request_fail text.
         */
        abstract void fail(int code, String msg);
    }

    /** The reply of a call whose callback only hears success or the server's error. */
    static Reply plain(final OnResultBack back) {
        // Ignores data entirely; any reply with code 0 counts as success.
        return new Reply() {
            @Override
            void ok(JSONObject json) {
                back.backSuccess();
            }

            @Override
            void fail(int code, String msg) {
                back.backFail(code, msg);
            }
        };
    }

    public static String getUrlEncode(String text) {
        try {
            // null is sent as an empty value and spaces become '+', so "a b@c" gives "a+b%40c";
            // UTF-8 is always supported, so the catch is never reached.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static void requestRsa(final OnGetRsaBack back) {
        // Empty params, so only imei and the current public_key go out, and that key may still be
        // "".
        post("api/rsa", "", new Reply() {
            @Override
            void ok(JSONObject json) throws JSONException {
                JSONObject data = json.getJSONObject("data");
                // Passes 0 as the code because deliver only calls ok for code 0; status comes from
                // data.
                back.backSuccess(0, data.getInt("status"), data.getString("public_key"));
            }

            @Override
            void fail(int code, String msg) {
                back.backFail(code, msg);
            }
        });
    }

    public static void requestGetH5Url(String h5Key, final OnGetH5UrlBack back) {
        post("api/h5", "&captcha=" + getUrlEncode(h5Key), new Reply() {
            @Override
            void ok(JSONObject json) throws JSONException {
                back.backSuccess(json.getJSONObject("data").getString("url"));
            }

            @Override
            void fail(int code, String msg) {
                back.backFail(code, msg);
            }
        });
    }

    public static void requestGetCode(String account, String type, String way, final OnGetCodeBack back) {
        // type and way are passed as the caller gives them; plain() ignores the reply data, so the
        // callback only learns success or failure.
        post("api/code/send", "&account=" + getUrlEncode(account) + "&type=" + getUrlEncode(type) + "&way=" + getUrlEncode(way), plain(back));
    }

    public static void requestCheckCode(String account, String type, String code, final OnCheckCodeBack back) {
        post("api/code/check", "&account=" + getUrlEncode(account) + "&type=" + getUrlEncode(type) + "&code=" + getUrlEncode(code), plain(back));
    }

    public static void requestLoginPassword(String phone, String password, final OnPasswordLoginBack back) {
        // Encrypted first, then URL-encoded, because Base64 output can contain '+', '/' and '=';
        // with no usable key, encrypt returns "" and an empty password is sent.
        post("api/login/password", "&phone=" + getUrlEncode(phone) + "&password=" + getUrlEncode(encrypt(password)), plain(back));
    }

    /** Code login: a known phone is logged in ("login"), a new one registered and logged in ("register"). */
    public static void requestRegister(String phone, String code, final OnRegisterBack back) {
        post("api/login/code", "&phone=" + getUrlEncode(phone) + "&code=" + getUrlEncode(code), new Reply() {
            @Override
            void ok(JSONObject json) throws JSONException {
                // A reply without data.type throws JSONException here, which deliver reports as
                // fail(-1, ...).
                back.backSuccess(json.getJSONObject("data").getString("type"));
            }

            @Override
            void fail(int code, String msg) {
                back.backFail(code, msg);
            }
        });
    }

    public static void requestDeviceId(String pushId, final OnGetDeviceIdBack back) {
        // This callback names its failure method backFailed rather than backFail, so it cannot go
        // through plain().
        post("api/push", "&device_id=" + getUrlEncode(pushId), new Reply() {
            @Override
            void ok(JSONObject json) {
                back.backSuccess();
            }

            @Override
            void fail(int code, String msg) {
                back.backFailed(code, msg);
            }
        });
    }

    public static void requestRetryPassword(String phone, String password, String confirm, final OnRetryPasswordBack back) {
        // Each field is encrypted on its own, and PKCS#1 padding is random, so the two fields
        // differ on the wire even when the passwords match.
        post("api/password/reset", "&phone=" + getUrlEncode(phone) + "&password=" + getUrlEncode(encrypt(password))
                + "&password_confirm=" + getUrlEncode(encrypt(confirm)), plain(back));
    }

    /** Uploads each file in turn (its bytes as the body) and hands back the addresses the server serves them at. */
    public static void requestUploadImg(final List<String> paths, final OnUpLoadPhotoBack back) {
        // Built on the calling thread; the worker only hands it to deliver, which runs ok or fail
        // on the main thread.
        final Reply reply = new Reply() {
            @Override
            void ok(JSONObject json) throws JSONException {
                JSONArray array = json.getJSONArray("data");
                List<String> urls = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    urls.add(array.getString(i));
                }
                back.backSuccess(urls);
            }

            @Override
            void fail(int code, String msg) {
                back.backFail(code, msg);
            }
        };
        // Copied, so changes to the caller's list after this call do not affect the upload loop on
        // the worker.
        final List<String> files = new ArrayList<>(paths);
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    JSONArray urls = new JSONArray();
                    // Assembles a success reply locally, {"code":0,"data":[url, ...]}, so deliver
                    // can treat the whole batch like one server reply.
                    json = new JSONObject().put("code", 0).put("data", urls);
                    for (String path : files) {
                        File file = new File(path);
                        // Each file goes as the raw request body, so imei, public_key and name
                        // travel in the query string (see call).
                        JSONObject one = call("api/upload", "&name=" + getUrlEncode(file.getName()), readAll(new FileInputStream(file)));
                        // The first file that fails stops the loop, and its reply, code and msg
                        // included, replaces the whole result; URLs already uploaded are not
                        // reported.
                        if (one.optInt("code", -1) != 0) {
                            json = one;
                            break;
                        }
                        urls.put(one.getJSONObject("data").getString("url"));
                    }
                } catch (IOException | JSONException e) {
                    // Any I/O or JSON error, a missing file included, becomes a null reply, which
                    // deliver reports as fail(-1, ...).
                    json = null;
                }
                deliver(json, reply);
            }
        });
    }

    public static void requestChangePersonInfo(PersonalInfo info, final OnChangePersonInfoBack back) {
        // Only non-null fields are sent, through field(); mobile and email are never sent here.
        post("api/user/update", field("nickName", info.nickName) + field("head", info.head) + field("sex", info.sex)
                + field("time", info.time) + field("region", info.region), plain(back));
    }

    /** "&name=value", or nothing for a field that is not set, so the server keeps its value. */
    private static String field(String name, String value) {
        // field("sex", null) gives "", and field("region", "New York") gives "&region=New+York".
        return value == null ? "" : "&" + name + "=" + getUrlEncode(value);
    }

    public static void requestLogOut(final OnLogoutBack back) {
        post("api/logout", "", plain(back));
    }

    /** The app catalogue: backSuccess() when versionName is current, else the newer version's data. */
    public static void requestUpdateInfo(String packageName, String versionName, final OnApkUpdateBack back) {
        post("api/app/update", "&package=" + getUrlEncode(packageName) + "&version=" + getUrlEncode(versionName), new Reply() {
            @Override
            void ok(JSONObject json) throws JSONException {
                JSONObject data = json.getJSONObject("data");
                // getBoolean throws when update is missing or not a boolean, and deliver turns
                // that into fail(-1, ...).
                if (!data.getBoolean("update")) {
                    back.backSuccess();
                } else {
                    // Here size is read as a long, unlike the firmware catalogue, where it stays a
                    // string.
                    back.backSuccess(data.getString("versionName"), data.getString("url"), data.getString("updateContent"),
                            data.getLong("size"), data.getBoolean("isForce"));
                }
            }

            @Override
            void fail(int code, String msg) {
                back.backFailed(code, msg);
            }
        });
    }

    /** The firmware catalogue for this model: one entry per firmware type, newVersion "-1" where nothing is newer. */
    public static void requestUpdateInfo(String softVersion, String controlSV, String type, final OnHardwareUpdateBack back) {
        post("api/firmware/update", "&soft_version=" + getUrlEncode(softVersion) + "&control_version=" + getUrlEncode(controlSV)
                + "&type=" + getUrlEncode(type), new Reply() {
            @Override
            void ok(JSONObject json) {
                // The whole reply, code and msg included, is mapped onto UpdateInformation, which
                // keeps only the data.data path; an unchecked JsonParseException from Gson is
                // caught in deliver.
                back.backSuccess(new Gson().fromJson(json.toString(), UpdateInformation.class));
            }

            @Override
            void fail(int code, String msg) {
                back.backFailed(code, msg);
            }
        });
    }

    /** Runs the request on a thread and the reply on the main thread (the screens touch views in it). */
    static void post(final String path, final String params, final Reply reply) {
        // The single WORKER runs requests one after another, so a slow request, an upload
        // included, delays all later ones.
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    json = call(path, params, null);
                } catch (IOException | JSONException e) {
                    json = null;
                }
                deliver(json, reply);
            }
        });
    }

    static void deliver(final JSONObject json, final Reply reply) {
        // Posts to the main looper run in the order they were queued, so callbacks keep the order
        // of the requests.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (json == null) {
                    // null means there was no usable reply at all; reading the text from resources
                    // needs MyApplication.onCreate to have run.
                    reply.fail(-1, MyApplication.getContext().getString(R.string.http_request_fail));
                    return;
                }
                // A reply without a numeric code counts as -1, a failure; {"code":5,"msg":"x"}
                // leads to fail(5, "x").
                int code = json.optInt("code", -1);
                if (code != 0) {
                    reply.fail(code, json.optString("msg"));
                    return;
                }
                try {
                    reply.ok(json);
                } catch (JSONException | JsonParseException e) {
                    reply.fail(-1, MyApplication.getContext().getString(R.string.http_request_fail));
                }
            }
        });
    }

    /** A form POST of the phone's id, its key and params; with a body, those go in the query and the body is sent as is. */
    static JSONObject call(String path, String params, byte[] body) throws IOException, JSONException {
        // imei and public_key always come first, so every params string must start with '&', e.g.
        // "imei=...&public_key=...&cmd=112".
        String form = "imei=" + getUrlEncode(MyApplication.imei) + "&public_key=" + getUrlEncode(MyApplication.publicKey) + params;
        // When there is a body, the form moves into the query string, because the body carries the
        // file bytes.
        HttpURLConnection con = (HttpURLConnection) new URL(SERVER_URL + path + (body == null ? "" : "?" + form)).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", body == null ? "application/x-www-form-urlencoded" : "application/octet-stream");
            OutputStream out = con.getOutputStream();
            out.write(body == null ? form.getBytes("UTF-8") : body);
            out.close();
            // The body is decoded as UTF-8 and parsed whole; an empty body, or one that is not a
            // JSON object, throws JSONException.
            return new JSONObject(new String(readAll(con.getInputStream()), "UTF-8"));
        } finally {
            // disconnect runs in finally, so the connection is released whether the exchange
            // succeeds or throws.
            con.disconnect();
        }
    }

    /** RSA with the server key the phone holds, Base64; "" without a usable key (the server then answers 100006 or 100009). */
    static String encrypt(String text) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(MyApplication.publicKey, Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 limits the plaintext to the key size in bytes minus 11, e.g. 245 bytes
            // for a 2048-bit key; longer text throws, and "" is returned.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read blocks until data arrives or the stream ends and returns -1 at the end, so the
            // loop stops only there.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream in every case, so callers such as the upload loop need not close
            // their FileInputStream.
            in.close();
        }
    }
}
