/*
 * Robolectric test that binds a mobile number and an email to a new account, and checks that the
 * social switches keep their state when the screen is rebuilt. It creates an account through
 * ProfileTest and lets MainActivity fill AccountData.info. It then drives AccountManagerActivity
 * and, for each binding, the AccountBindingActivity that screen starts, reading the sent code back
 * from the shared AccountServer. AccountData.info is static state shared with the screens. The
 * test clears it once to wait for a fresh load and once to bind before any load.
 */
package com.elrofen.app.bleoverseascontrol.user;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.data.AccountData;
import com.elrofen.app.bleoverseascontrol.view.activity.main.MainActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.AccountBindingActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.AccountManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import accountserver.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountBindingTest {

    @Test
    public void switchesStayAndAMobileAndAnEmailAreBoundWithTheirCodes() throws Exception {
        AppTestSupport.server();
        // nanoTime keeps the account unique across runs against the same server.
        ProfileTest.newAccount("bind" + System.nanoTime() + "@example.com", "France");
        // For a non-negative nanoTime, the remainder plus 100000000 has 9 digits starting with 1,
        // and substring drops that 1, leaving 8 digits with any leading zeros. For example, 12345
        // gives 100012345, then 00012345, so the number is 13900012345.
        final String mobile = "139" + String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
        final String email = "bound" + System.nanoTime() + "@example.com";

        // The main screen loads the account's info that the account screens read and write.
        AccountData.info = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountData.info != null;
            }
        });

        // The social switches keep their state when the screen is built again.
        ActivityController<AccountManagerActivity> controller = Robolectric.buildActivity(AccountManagerActivity.class).setup();
        Activity manager = controller.get();
        assertEquals(manager.getString(R.string.account_unbind), ((TextView) manager.findViewById(R.id.tv_mobile)).getText().toString());
        manager.findViewById(R.id.switch_facebook).performClick();
        // Full teardown before rebuilding, so the checked switch state must come from what the
        // screen stored, not from the old view.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AccountManagerActivity.class).setup();
        manager = controller.get();
        assertTrue(((Switch) manager.findViewById(R.id.switch_facebook)).isChecked());

        bind(manager, R.id.ll_mobile, mobile, true);
        // Pausing and resuming makes the screen refresh its rows.
        controller.pause().resume();
        assertEquals(mobile, ((TextView) manager.findViewById(R.id.tv_mobile)).getText().toString());
        bind(manager, R.id.ll_email, email, false);
        controller.pause().resume();
        assertEquals(email, ((TextView) manager.findViewById(R.id.tv_email)).getText().toString());
        // Checked again to show the email binding left the mobile binding in place.
        assertEquals(mobile, ((TextView) manager.findViewById(R.id.tv_mobile)).getText().toString());
        ProfileTest.openProfile();
        assertEquals(mobile, AccountData.info.mobile);
        assertEquals(email, AccountData.info.email);

        // Bound before the account's info has loaded: the screen shows the new address.
        AccountData.info = null;
        String later = "later" + System.nanoTime() + "@example.com";
        // With AccountData.info null, the screen must take the new address from the binding
        // itself.
        bind(manager, R.id.ll_email, later, false);
        controller.pause().resume();
        assertEquals(later, ((TextView) manager.findViewById(R.id.tv_email)).getText().toString());
    }

    /**
     * Taps the row, types the account as it stands, sends the code and confirms it, a wrong one first if asked; the
     * key the app holds is stale when it sends the code and when it confirms.
     */
    private static void bind(Activity manager, int row, final String account, boolean wrongFirst) throws Exception {
        final AccountServer server = AppTestSupport.server();
        manager.findViewById(row).performClick();
        // Under Robolectric the tap only records the intent. The binding screen is then built from
        // that intent so it receives its extras.
        Intent next = shadowOf(manager).getNextStartedActivity();
        assertEquals(AccountBindingActivity.class.getName(), next.getComponent().getClassName());
        final Activity binding = Robolectric.buildActivity(AccountBindingActivity.class, next).setup().get();
        EditText field = binding.findViewById(R.id.et_mobile);
        // The field's input type follows the account kind: email text when the value contains @,
        // otherwise phone.
        assertEquals(account.contains("@") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_PHONE, field.getInputType());
        field.setText(account);
        // The key is made stale before sending, so sending the code must still succeed.
        ProfileTest.staleKey();
        binding.findViewById(R.id.tv_send_code).performClick();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the server has recorded a code for exactly this account.
                return server.lastCode(account) != null;
            }
        });
        String code = server.lastCode(account);
        if (wrongFirst) {
            // A wrong code: the binding is refused with the server's message.
            ((EditText) binding.findViewById(R.id.et_code)).setText(code.equals("000000") ? "111111" : "000000");
            binding.findViewById(R.id.tv_confirm).performClick();
            AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "Wrong verification code".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            // A refused code leaves the screen open for another attempt.
            assertFalse(binding.isFinishing());
        }
        ((EditText) binding.findViewById(R.id.et_code)).setText(code);
        ProfileTest.staleKey();
        binding.findViewById(R.id.tv_confirm).performClick();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A successful binding finishes the screen, which also ends this helper.
                return binding.isFinishing();
            }
        });
    }
}
