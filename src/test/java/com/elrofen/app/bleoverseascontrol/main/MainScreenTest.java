/*
 * Drives MainActivity against the test account server. For a signed-in account, the car list loads
 * into the RecyclerView and tapping a row opens ControlActivity with that car. With a stale public
 * key and no session, the screen renews the key and then falls back to the login screen. Each test
 * creates the shared controller, and the @After method destroys it.
 */
package com.elrofen.app.bleoverseascontrol.main;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.MainActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.ControlActivity;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        // Runs after every test so the activity does not outlive it. Both tests assign controller
        // before their first assertion.
        controller.destroy();
    }

    @Test
    public void listsTheAccountsCarsAndOpensOne() throws Exception {
        AppTestSupport.signIn("rider@example.com", "Abc12345");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.rcy_car);
        // The list is filled by an asynchronous request, so the test idles the looper until the
        // adapter reports exactly two items.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // Under Robolectric the RecyclerView creates no child rows until it is measured and laid
        // out. The exact 1080 x 1920 size leaves room for both rows, so getChildAt(1) is the
        // second car.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(1);
        assertEquals("ES500A", ((TextView) row.findViewById(R.id.tv_show_distance)).getText().toString());

        // Clicking the row container starts the control screen, with the car's bean in the
        // "carInformation" extra checked below.
        row.findViewById(R.id.cl_show_distance).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        BlueCarBean bean = next.getParcelableExtra("carInformation");
        assertEquals("ES500A", bean.getName());
        assertEquals("860000000000002", bean.getSn());
        assertEquals("ES500A-B2C", bean.getType());
    }

    /** A stale key is fetched again and the list retried; with no session the login screen opens. */
    @Test
    public void staleKeyIsRenewedAndNoSessionLogsOut() throws Exception {
        // Starts the server but signs nobody in, so after the key is renewed the retried list
        // request still has no session.
        AppTestSupport.server();
        // A bogus key makes the first request fail in the way that sends the screen to fetch the
        // key again.
        MyApplication.publicKey = "stale";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // Waits for any started activity rather than for a fixed time, because both the refetch
        // and the retry are asynchronous.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        assertEquals(LoginForeignActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Shows that the key was actually fetched again and not just left at the stale value.
        assertNotEquals("stale", MyApplication.publicKey);
        // Logging out is recorded in preferences as "logout". The default "login" makes this
        // assertion fail if nothing was written.
        assertEquals("logout", SharedPreferencesUtils.getInstance(activity).getValue("login_state", "login"));
    }
}
