/*
 * Exercises the app's handling of the server's key and session error codes during real requests. A
 * stale or missing public key is fetched again and the request repeated. A refused refetch ends
 * the request with the server's message, and logout without a session still returns to login.
 * After AppTestSupport.refusingServer(code), the refusal appears as the toast "refused <code>".
 * AppTestSupport.server() puts the normal server back, so tests restore it when they are done.
 * MyApplication.publicKey and MyApplication.imei are static, and they are read or replaced around
 * requests to show whether a new key was fetched.
 */
package com.elrofen.app.bleoverseascontrol.login;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.view.activity.login.ChangePwdActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.UserSetActivity;

import accountserver.AccountServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import static com.elrofen.app.bleoverseascontrol.login.LoginTest.next;
import static com.elrofen.app.bleoverseascontrol.login.LoginTest.pref;
import static com.elrofen.app.bleoverseascontrol.login.PasswordResetTest.waitFor;
import static com.elrofen.app.bleoverseascontrol.login.PasswordResetTest.waitForVisible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The server's 100009 (stale key), 100006 (no key for this phone) and 100010 (no session) on real calls. */
@RunWith(RobolectricTestRunner.class)
public class ServerCodesTest {

    @After
    public void restoreBuild() {
        DebugInfo.isForeign = true;
    }

    @Test
    public void aStaleOrMissingKeyIsFetchedAgainAndTheCodeRequestRetried() throws Exception {
        DebugInfo.isForeign = false;
        AccountServer server = AppTestSupport.server();
        String phone = PasswordResetTest.registerPhone(server);
        // Another key request: the server makes a new pair, so the key the phone holds is stale.
        final boolean[] asked = new boolean[1];
        // The key held now, kept for comparison with the key the server hands out next.
        final String held = MyApplication.publicKey;
        HttpManager.requestRsa(new OnGetRsaBack() {
            @Override
            public void backSuccess(int code, int status, String publicKey) {
                // The flag is set only when the new key differs from the held one; a failure
                // leaves it unset.
                asked[0] = !publicKey.equals(held);
            }

            @Override
            public void backFail(int code, String msg) {
            }
        });
        waitFor(asked);

        ChangePwdActivity activity = Robolectric.buildActivity(ChangePwdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePwdActivity.class).putExtra("password", "forget")).setup().get();
        ((EditText) activity.findViewById(R.id.et_user_num)).setText(phone);
        // The code request goes out with the stale key; the app fetches a new key and resends, so
        // the code form appears and the app's key has changed.
        activity.findViewById(R.id.tv_send_code).performClick();
        waitForVisible(activity, R.id.cl_code);
        String first = server.lastCode(phone);
        assertNotEquals(held, MyApplication.publicKey);

        // A phone id the server has never seen holds no key there (as after a server restart).
        activity.findViewById(R.id.iv_back).performClick();
        // The server finds no key under this new id, so the next request has to fetch one.
        MyApplication.imei = UUID.randomUUID().toString();
        String key = MyApplication.publicKey;
        activity.findViewById(R.id.tv_send_code).performClick();
        waitForVisible(activity, R.id.cl_code);
        // A different code shows that the request was resent after the key fetch, not answered
        // with the earlier code.
        assertNotEquals(first, server.lastCode(phone));
        assertNotEquals(key, MyApplication.publicKey);
    }

    @Test
    public void aRefusedKeyFetchEndsTheRequestWithItsMessage() throws Exception {
        DebugInfo.isForeign = false;
        AppTestSupport.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ChangePwdActivity reset = Robolectric.buildActivity(ChangePwdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePwdActivity.class).putExtra("password", "forget")).setup().get();
        // The finally block restores the normal server even when an assertion fails, so later
        // tests never meet a refusing one.
        try {
            // 100006: the code request is sent again only once a new key has come.
            AppTestSupport.refusingServer(100006);
            ((EditText) login.findViewById(R.id.et_phone)).setText(LoginTest.newPhone());
            // The refusing server rejects the code request and its key refetch, so the request
            // ends with the server's message.
            login.findViewById(R.id.tv_get_code).performClick();
            refused(login, R.id.tv_get_code, "refused 100006");

            AppTestSupport.refusingServer(100009);
            // Password mode, whose login request meets 100009.
            login.findViewById(R.id.tv_login_password).performClick();
            ((EditText) login.findViewById(R.id.et_phone)).setText("13800000000");
            ((EditText) login.findViewById(R.id.et_phone_code)).setText("abc12345");
            login.findViewById(R.id.tv_login).performClick();
            refused(login, R.id.tv_login, "refused 100009");

            AppTestSupport.refusingServer(100006);
            ((EditText) reset.findViewById(R.id.et_user_num)).setText(LoginTest.newPhone());
            // The same 100006 path, this time from the reset screen's send button.
            reset.findViewById(R.id.tv_send_code).performClick();
            refused(reset, R.id.tv_send_code, "refused 100006");
        } finally {
            AppTestSupport.server();
        }
    }

    /** The failure's message is shown, the loading dialog is closed and the button can be tapped again. */
    private static void refused(Activity activity, int button, String message) throws Exception {
        LoginTest.waitForToast(message);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.findViewById(button).isClickable());
    }

    @Test
    public void logoutWithoutASessionReturnsToLogin() throws Exception {
        AppTestSupport.server();
        // Signed in locally, while the server holds no session for this account.
        AppTestSupport.signedInAs("rider@example.com");
        Activity activity = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        activity.findViewById(R.id.tv_exit).performClick();
        // The foreign build is in force here, so logout opens LoginForeignActivity and saves the
        // logged-out state.
        assertEquals(LoginForeignActivity.class.getName(), next(activity));
        assertEquals("logout", pref("login_state"));
    }
}
