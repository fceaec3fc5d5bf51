/*
 * Walks the forgotten-password screen through a phone reset and an email reset against the account
 * server. toNewPassword opens ChangePwdActivity, has one malformed account rejected, and sends a
 * code. It then enters a wrong code followed by the right one, and returns the activity showing
 * the new-password form. confirm then tries password pairs: each pair must either fail a local
 * rule with its toast or, with toast 0, finish the screen. Each reset is verified by logging in
 * with the new password. registerPhone, waitForVisible and waitFor are static so that
 * ServerCodesTest can reuse them.
 */
package com.elrofen.app.bleoverseascontrol.login;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetCodeBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnPasswordLoginBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnRegisterBack;
import com.elrofen.app.bleoverseascontrol.view.activity.login.ChangePwdActivity;

import accountserver.AccountServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.Callable;

import static com.elrofen.app.bleoverseascontrol.login.LoginTest.string;
import static com.elrofen.app.bleoverseascontrol.login.LoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    @After
    public void restoreBuild() {
        DebugInfo.isForeign = true;
    }

    @Test
    public void phoneReset() throws Exception {
        DebugInfo.isForeign = false;
        AccountServer server = AppTestSupport.server();
        String phone = registerPhone(server);
        // 1390000000 has ten digits, one fewer than newPhone's numbers, and is rejected before any
        // request is sent.
        ChangePwdActivity activity = toNewPassword(server, phone, "1390000000", R.string.et_ture_phone);
        // Seven characters is too short for a phone account, while the email reset below accepts
        // six.
        confirm(activity, "abc1234", "abc1234", R.string.password_length_min);
        // Eight letters pass the length rule but fail the format rule.
        confirm(activity, "abcdefgh", "abcdefgh", R.string.pwd_format_err);
        confirm(activity, "abc12345", "abc12346", R.string.pwd_intput_inconsistent);
        // A stale key whose refetch is refused too closes the dialog and says so; the screen stays.
        AppTestSupport.refusingServer(100009);
        ((EditText) activity.findViewById(R.id.et_password_confirm)).setText("abc12345");
        // Only the second field was retyped; the first still holds abc12345 from the previous
        // confirm, so the pair passes the local checks and reaches the refusing server.
        activity.findViewById(R.id.tv_confirm).performClick();
        waitForToast("refused 100009");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Puts the normal server back, after which the same pair resets the password and the
        // screen finishes.
        AppTestSupport.server();
        confirm(activity, "abc12345", "abc12345", 0);

        // A one-element array lets the anonymous callback set a flag that the test can poll; a
        // local boolean could not be assigned from inside the callback.
        final boolean[] in = new boolean[1];
        // Logging in with the new password over HTTP proves the reset took effect on the server.
        HttpManager.requestLoginPassword(phone, "abc12345", new OnPasswordLoginBack() {
            @Override
            public void backSuccess() {
                in[0] = true;
            }

            @Override
            public void backFail(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(in);
    }

    @Test
    public void emailReset() throws Exception {
        AccountServer server = AppTestSupport.server();
        // Eight characters of a random UUID make the address new on each run, so registration
        // never meets an existing account.
        String email = "reset" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        AppTestSupport.cmd(408, "&mail=" + email + "&domain=register");
        // The second command carries the code the server holds for this email after the first
        // command, with Old123 as the starting password.
        AppTestSupport.cmd(111, "&mail=" + email + "&password=Old123&code=" + server.lastCode(email));

        ChangePwdActivity activity = toNewPassword(server, email, "reset@example", R.string.email_error);
        // The space fails the email account's password rule, which raises pwd_error.
        confirm(activity, "new 123", "new 123", R.string.pwd_error);
        confirm(activity, "new123", "new124", R.string.pwd_intput_inconsistent);
        // Six characters are accepted for an email account.
        confirm(activity, "new123", "new123", 0);
        AppTestSupport.signIn(email, "new123");
    }

    /** A new phone account, registered by code login. */
    static String registerPhone(final AccountServer server) throws Exception {
        final String phone = LoginTest.newPhone();
        final boolean[] done = new boolean[1];
        HttpManager.requestGetCode(phone, "register", "0", new OnGetCodeBack() {
            @Override
            public void backSuccess() {
                // Register is sent only from inside the code request's success, so server.lastCode
                // is read after the code exists; done is set only when both calls succeed, and
                // either failure throws with the server's message.
                HttpManager.requestRegister(phone, server.lastCode(phone), new OnRegisterBack() {
                    @Override
                    public void backSuccess(String type) {
                        done[0] = true;
                    }

                    @Override
                    public void backFail(int code, String msg) {
                        throw new AssertionError(msg);
                    }
                });
            }

            @Override
            public void backFail(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(done);
        return phone;
    }

    /** Asks for a code, then types a wrong code and the right one into the six boxes. */
    private ChangePwdActivity toNewPassword(AccountServer server, String account, String bad, int badToast) throws Exception {
        final ChangePwdActivity activity = Robolectric.buildActivity(ChangePwdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePwdActivity.class).putExtra("password", "forget")).setup().get();
        EditText user = activity.findViewById(R.id.et_user_num);
        user.setText(bad);
        activity.findViewById(R.id.tv_send_code).performClick();
        assertEquals(string(badToast), ShadowToast.getTextOfLatestToast());
        user.setText(account);
        activity.findViewById(R.id.tv_send_code).performClick();
        waitForVisible(activity, R.id.cl_code);
        String code = server.lastCode(account);
        // Changing only the first digit yields a code that is well formed but surely wrong: 123456
        // becomes 223456, and 654321 becomes 154321.
        typeCode(activity, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        waitForToast("Wrong verification code");
        // A wrong code empties the boxes, checked here on the first box.
        assertEquals("", ((TextView) activity.findViewById(R.id.et_code1)).getText().toString());
        typeCode(activity, code);
        waitForVisible(activity, R.id.cl_change_password);
        return activity;
    }

    private static void typeCode(ChangePwdActivity activity, String code) {
        int[] boxes = {R.id.et_code1, R.id.et_code2, R.id.et_code3, R.id.et_code4, R.id.et_code5, R.id.et_code6};
        // Writes one character per box, so the code must be at least six characters long: a
        // shorter code throws StringIndexOutOfBoundsException, and characters past the sixth are
        // ignored.
        for (int i = 0; i < 6; i++) {
            ((EditText) activity.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    /** Enters the new password twice and confirms: the rule's toast, or (toast 0) the reset closes the screen. */
    private void confirm(final ChangePwdActivity activity, String password, String again, int toast) throws Exception {
        ((EditText) activity.findViewById(R.id.et_new_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_password_confirm)).setText(again);
        activity.findViewById(R.id.tv_confirm).performClick();
        // Local rule failures raise their toast during the click, so they are asserted at once; 0
        // marks the success case instead of a string id.
        if (toast != 0) {
            assertEquals(string(toast), ShadowToast.getTextOfLatestToast());
            return;
        }
        // Success goes through the server, so it is awaited: the screen finishes once the reset is
        // accepted.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    static void waitForVisible(final ChangePwdActivity activity, final int id) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    static void waitFor(final boolean[] done) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The array is the holder that both the callback and this poll see.
                return done[0];
            }
        });
    }
}
