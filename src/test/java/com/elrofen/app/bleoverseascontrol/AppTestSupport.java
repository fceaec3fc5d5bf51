/*
 * Starts one AccountServer for the whole test JVM, points HttpManager.SERVER_URL at it, and gives
 * tests blocking helpers that run the app's own HTTP calls and then pump the Robolectric main
 * looper until the reply callback has fired. SERVER_URL is a static field that both server() and
 * refusingServer overwrite, so the later of the two calls decides where requests go. signIn chains
 * server(), the login command and signedInAs, in that order. Signed-in state on the phone lives
 * only in the SharedPreferences keys that signedInAs writes.
 */
package com.elrofen.app.bleoverseascontrol;

import android.os.Looper;

import com.elrofen.app.bleoverseascontrol.policy.http.ForeignHttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnRequestBack;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import accountserver.AccountServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test plumbing: the account server stand-in started once, and waiting on the main looper. */
public final class AppTestSupport {
    /**
     * Static and created lazily, so every test class in the JVM shares one server and whatever it
     * has recorded; nothing here ever stops it.
     */
    private static AccountServer server;

    private AppTestSupport() {
    }

    /** Starts the server stand-in on a free loopback port (once) and points the app at it. */
    public static synchronized AccountServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the OS pick any free port; the real port is read back through port() on
            // the next line.
            server = AccountServer.start(0);
        }
        // Set on every call, not only the first, so a test that earlier called refusingServer is
        // sent back to this server.
        HttpManager.SERVER_URL = "http://127.0.0.1:" + server.port() + "/";
        // The application asked for the key as it started; the app's calls run one at a time, so this
        // answer is the last one to land.
        final boolean[] answered = new boolean[1];
        // The one-element array gives the anonymous callback a flag it can set and the polling
        // Callable below can read.
        MyApplication.requestGetRsa(new OnGetRsaBack() {
            @Override
            public void backSuccess(int code, int status, String publicKey) {
                answered[0] = true;
            }

            // A failed key request leaves the flag false, so waitFor runs out its 8 s and fails
            // the test.
            @Override
            public void backFail(int code, String msg) {
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered[0];
            }
        });
        return server;
    }

    /**
     * Points the app at a server that answers every request, the key request too, with this error code (as when
     * the key expires and fetching a new one fails too); returns the count of requests it has answered.
     * server() points the app back at the stand-in.
     */
    public static AtomicInteger refusingServer(final int code) throws IOException {
        // AtomicInteger because the HttpServer handler runs on the server's own threads while the
        // test reads the count.
        final AtomicInteger requests = new AtomicInteger();
        // A backlog of 0 means the system default. The server is never stopped and lives until the
        // JVM exits.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                requests.incrementAndGet();
                // The HTTP status is always 200 and the refusal is carried only in the JSON. For
                // example, code 5 gives {"code":5,"msg":"refused 5"}.
                byte[] body = ("{\"code\":" + code + ",\"msg\":\"refused " + code + "\"}").getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        refusing.start();
        HttpManager.SERVER_URL = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/";
        return requests;
    }

    /** Runs the main looper until the condition holds (replies arrive from background threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 8000 ms. With 20 ms sleeps plus the work done in each pass, that is at
        // most about 400 polls.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // idle() runs everything already posted to the main looper, which is how replies
            // queued since the last poll reach their callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition that turned true during the final
        // sleep still passes; otherwise the test fails with "timed out waiting".
        assertTrue("timed out waiting", condition.call());
    }

    /** Signs this phone's session in on the server through the app's own login call, then marks it signed in. */
    public static void signIn(String email, String password) throws Exception {
        server();
        // Command 112 carries the login. Both values are URL-encoded so characters such as '@' or
        // '&' cannot split the parameter string.
        cmd(112, "&mail=" + HttpManager.getUrlEncode(email) + "&password=" + HttpManager.getUrlEncode(password));
        signedInAs(email);
    }

    /** A server call through the app's own ForeignHttpManager, waited for; a refusal fails the test. */
    public static void cmd(int cmd, String params) throws Exception {
        final boolean[] done = new boolean[1];
        ForeignHttpManager.requestHttp(MyApplication.getContext(), cmd, params, new OnRequestBack() {
            @Override
            public void backSuccess(JSONObject jsonObject) {
                done[0] = true;
            }

            // The server's error message becomes the AssertionError text.
            @Override
            public void backFailed(int errorCode, String errorMsg) {
                throw new AssertionError(errorMsg);
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** Marks this phone as signed in as the given account, the way the login screens leave it. */
    public static void signedInAs(String userName) {
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(MyApplication.getContext());
        prefs.save("login_state", "login");
        prefs.save("isFirstIn", false);
        prefs.save("userName", userName);
    }
}
