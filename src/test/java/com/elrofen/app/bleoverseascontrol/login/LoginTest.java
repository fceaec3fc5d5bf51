/*
 * Drives the two login screens end to end under Robolectric against the account server that
 * AppTestSupport.server() provides. The tests check the toast each input rule raises, the screen
 * opened after a successful login, and the preferences that login saves. Each test builds the
 * activity, types into its views and taps its buttons. Server replies arrive asynchronously, so
 * outcomes that depend on the server are awaited through AppTestSupport.waitFor instead of being
 * asserted at once. The static helpers string, pref, next, waitForToast and newPhone are shared
 * with the other login tests.
 */
package com.elrofen.app.bleoverseascontrol.login;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.PersonalInfoActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.MainActivity;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import accountserver.AccountServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void restoreBuild() {
        // The flag is static and outlives each test, so it is set back here: emailLogin and the
        // tests that leave the flag alone expect it to be true.
        DebugInfo.isForeign = true;
    }

    /**
     * Resolves a resource string through the running application, so assertions follow the app's
     * own texts instead of repeating them.
     */
    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Reads a saved value with "" as the default; assertions compare the Object by equals, so a
     * String stored under the key matches a String literal.
     */
    static Object pref(String key) {
        return SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication()).getValue(key, "");
    }

    /** Waits until the screen starts its next activity and returns its class name. */
    static String next(final Activity activity) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek does not consume the recorded start, so polling it has no side effect; the
                // wait ends at the first started activity.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // getNextStartedActivity removes the intent it returns, so a later call on the same
        // activity waits for a further start instead of returning this one again.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    public static void waitForToast(final String text) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so the expected text must be the last one
                // shown; text is the receiver of equals, so while no toast exists the check is
                // simply false.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static String newPhone() {
        // Always 11 digits starting with 139: nextInt(90000000) gives 0 to 89999999, so the suffix
        // runs from 10000000 to 99999999. For example, 0 gives 13910000000 and 89999999 gives
        // 13999999999.
        return "139" + (10000000 + new Random().nextInt(90000000));
    }

    @Test
    public void emailLogin() throws Exception {
        final AccountServer server = AppTestSupport.server();
        // Granted before the activity is built, so the permission is already held when setup runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginForeignActivity activity = Robolectric.buildActivity(LoginForeignActivity.class).setup().get();
        EditText login = activity.findViewById(R.id.et_login);
        EditText password = activity.findViewById(R.id.et_password);
        TextView button = activity.findViewById(R.id.tv_login);

        // Both fields are empty, so the first rule to fire is the missing email.
        button.performClick();
        assertEquals(string(R.string.email_enter), ShadowToast.getTextOfLatestToast());
        login.setText("rider@example");
        // Moving focus to the password field is what runs the email format check here, without a
        // tap on login.
        password.requestFocus();
        assertEquals(string(R.string.email_error), ShadowToast.getTextOfLatestToast());
        login.setText("rider@example.com");
        button.performClick();
        assertEquals(string(R.string.pwd_enter), ShadowToast.getTextOfLatestToast());
        password.setText("Wrong1234");
        // A well-formed but wrong password passes the local checks and is refused by the server,
        // whose message arrives later, hence the wait.
        button.performClick();
        waitForToast("Wrong password");

        password.setText("Abc12345");
        button.performClick();
        // next waits for the start, so the saved values below are read only after login has
        // completed.
        assertEquals(MainActivity.class.getName(), next(activity));
        assertEquals("rider@example.com", pref("userName"));
        assertEquals("login", pref("login_state"));
        // Login also hands the push service's device id to the server for this account; the test
        // waits until the server holds the same id.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PushServiceFactory.getCloudPushService().getDeviceId().equals(server.pushId("rider@example.com"));
            }
        });
    }

    @Test
    public void phoneCodeLoginRegistersNewPhonesAndLogsInKnownOnes() throws Exception {
        DebugInfo.isForeign = false;
        AccountServer server = AppTestSupport.server();
        // A fresh number, so the first code login has to register it.
        String phone = newPhone();
        LoginActivity activity = codeLogin(server, phone);
        // codeLogin tapped login with the agreement unticked, which is refused locally before any
        // login request is sent.
        assertEquals(string(R.string.agree_select), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.iv_select).performClick();
        activity.findViewById(R.id.tv_login).performClick();
        // A newly registered phone is sent to PersonalInfoActivity rather than MainActivity.
        assertEquals(PersonalInfoActivity.class.getName(), next(activity));
        assertEquals("login", pref("login_state"));
        assertEquals(phone, pref("userName"));

        // The agreement stays ticked: the same phone now logs in.
        activity = codeLogin(server, phone);
        assertEquals(MainActivity.class.getName(), next(activity));
    }

    /** Asks for a code (the countdown starts), types the code the server sent and taps login. */
    private LoginActivity codeLogin(AccountServer server, String phone) throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        activity.findViewById(R.id.tv_get_code).performClick();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button's text leaves its resource value once the countdown starts;
                // server.lastCode is read only after that, so the code typed belongs to this
                // request.
                return !string(R.string.tv_get_code).equals(((TextView) activity.findViewById(R.id.tv_get_code)).getText().toString());
            }
        });
        ((EditText) activity.findViewById(R.id.et_phone_code)).setText(server.lastCode(phone));
        activity.findViewById(R.id.tv_login).performClick();
        return activity;
    }

    @Test
    public void phonePasswordLogin() throws Exception {
        DebugInfo.isForeign = false;
        // Called for its effect on the server; the returned handle is not needed because no code
        // is read.
        AppTestSupport.server();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Switches the form to password mode, in which et_phone_code takes the password.
        activity.findViewById(R.id.tv_login_password).performClick();
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13800000000");
        EditText password = activity.findViewById(R.id.et_phone_code);
        // The space is caught locally, so its toast is checked at once.
        password.setText("abc 12345");
        activity.findViewById(R.id.tv_login).performClick();
        assertEquals(string(R.string.pwd_not_space), ShadowToast.getTextOfLatestToast());
        // abc00000 passes the local rules and is refused by the server asynchronously.
        password.setText("abc00000");
        activity.findViewById(R.id.tv_login).performClick();
        waitForToast("Wrong password");

        password.setText("abc12345");
        activity.findViewById(R.id.tv_login).performClick();
        assertEquals(MainActivity.class.getName(), next(activity));
        assertEquals("13800000000", pref("userName"));
        assertEquals("login", pref("login_state"));
    }
}
