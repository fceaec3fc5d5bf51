/*
 * Drives email registration end to end against the test account server. It covers the send-code
 * button's input checks and countdown, and the agreement and region checks before register. It
 * then picks a country from the grouped region list and passes it back to the register screen. A
 * wrong code is refused, and the correct code runs check, register and login, ending on the
 * profile step with the account stored in preferences. Small helpers click, type, and lay out
 * RecyclerView rows by adapter position.
 */
package com.elrofen.app.bleoverseascontrol.register;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.CountryBean;
import com.elrofen.app.bleoverseascontrol.view.activity.login.PersonalInfoActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.RegionSelectActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.RegisterForeignActivity;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import accountserver.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private Activity activity;

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Scrolls to the position, then measures and lays out at 480 x 800. Under Robolectric a holder
     * exists only after a layout pass; without it findViewHolderForAdapterPosition returns null.
     */
    private View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void emailRegistrationEndsOnTheProfileStep() throws Exception {
        AccountServer server = AppTestSupport.server();
        // The permissions are granted before the activity is built, so it starts with them already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<RegisterForeignActivity> controller = Robolectric.buildActivity(RegisterForeignActivity.class).setup();
        activity = controller.get();
        final TextView tvSend = activity.findViewById(R.id.tv_send);
        final String email = "reg" + System.nanoTime() + "@example.com";

        // Send-code rules: nothing goes out for an empty or malformed address.
        click(R.id.tv_send);
        assertEquals(activity.getString(R.string.email_empty), ShadowToast.getTextOfLatestToast());
        type(R.id.et_register, "rider.example.com");
        click(R.id.tv_send);
        assertEquals(activity.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        // The button still reads "send", so neither refused address started a countdown.
        assertEquals(activity.getString(R.string.send), tvSend.getText().toString());

        type(R.id.et_register, email);
        click(R.id.tv_send);
        // The code request is asynchronous. The button reaching "58s" shows the request went
        // through and the countdown is ticking.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tvSend.getText().toString().equals("58s");
            }
        });
        String code = server.lastCode(email);

        // Register checks the agreement, then the region.
        type(R.id.et_code, code.equals("000000") ? "111111" : "000000");
        type(R.id.et_password, "secret12");
        // Sets the agreement flag off explicitly, so the first register click hits the agreement
        // check whatever earlier runs left behind. Clicking ll_select then turns it on.
        SharedPreferencesUtils.getInstance(activity).save("agree_select", false);
        click(R.id.tv_register);
        assertEquals(activity.getString(R.string.agree_select), ShadowToast.getTextOfLatestToast());
        click(R.id.ll_select);
        click(R.id.tv_register);
        assertEquals(activity.getString(R.string.select_region), ShadowToast.getTextOfLatestToast());

        // Region pick: the list is grouped by initial, and a tap returns the country.
        click(R.id.ll_region);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegionSelectActivity.class.getName(), pick.getComponent().getClassName());
        Activity regions = Robolectric.buildActivity(RegionSelectActivity.class, pick).setup().get();
        RecyclerView rv = regions.findViewById(R.id.rv_region);
        int i = 0;
        // Walks down from position 0 to the first region that starts with "U". That row is the
        // first of its group and shows the "U" initial.
        while (!((TextView) row(rv, i).findViewById(R.id.tv_region)).getText().toString().startsWith("U")) {
            i++;
        }
        assertEquals("U", ((TextView) row(rv, i).findViewById(R.id.tv_initial)).getText().toString());
        while (!((TextView) row(rv, i).findViewById(R.id.tv_region)).getText().toString().equals("United States")) {
            i++;
        }
        // Later rows of the same group hide their initial, so each letter's header appears once.
        assertEquals(View.GONE, row(rv, i).findViewById(R.id.tv_initial).getVisibility());
        row(rv, i).findViewById(R.id.tv_region).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(regions).getResultCode());
        Intent result = shadowOf(regions).getResultIntent();
        CountryBean region = (CountryBean) result.getSerializableExtra("region");
        assertEquals("140", region.getId());
        // Passes the picked CountryBean back to the register screen as the region screen's result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("United States", ((TextView) activity.findViewById(R.id.tv_region)).getText().toString());

        // A wrong code stops the chain with the server's message.
        click(R.id.tv_register);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Wrong verification code".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The server's wrong-code message stops the chain before register and login, so the screen
        // stays open.
        assertFalse(activity.isFinishing());

        // check -> register -> login, then the profile step.
        type(R.id.et_code, code);
        click(R.id.tv_register);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(PersonalInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(activity);
        // A successful chain leaves the user name and the login state "login" saved in
        // preferences.
        assertEquals(email, prefs.getValue("userName", ""));
        assertEquals("login", prefs.getValue("login_state", ""));
        controller.destroy();
    }
}
