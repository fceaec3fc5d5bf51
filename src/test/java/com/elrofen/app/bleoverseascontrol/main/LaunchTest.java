/*
 * Checks where the launch screen sends a signed-in user. A car saved for the account, together
 * with the "isControlStatus" preference set to 1, leads to ControlActivity carrying that car. With
 * the preference at 0 the user goes to MainActivity instead. Each launch builds a fresh
 * LogoActivity, lets the main looper run on, and reads the first activity it started.
 */
package com.elrofen.app.bleoverseascontrol.main;

import android.content.Intent;
import android.os.Looper;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.database.CarManagerControlDB;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LogoActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.MainActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.ControlActivity;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** A remembered car in private mode reopens its control; with the mode off the main screen opens. */
    @Test
    public void rememberedCarOpensControlOtherwiseMain() {
        AppTestSupport.signedInAs("launch@example.com");
        BlueCarBean car = new BlueCarBean();
        car.setName("ES200D");
        car.setSn("860000000000001");
        car.setType("ES200D-B2C");
        CarManagerControlDB.getInstance(MyApplication.getContext()).saveCarInformation("launch@example.com", car);
        // The car row and the preference must both be in place before launch, because the logo
        // screen reads them when it chooses where to go.
        SharedPreferencesUtils.getInstance(MyApplication.getContext()).save("isControlStatus", 1);
        Intent next = launch();
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("860000000000001", next.<BlueCarBean>getParcelableExtra("carInformation").getSn());

        // Only the preference changes here and the saved car stays, so the second launch shows
        // that the value 0 alone sends the user to the main screen.
        SharedPreferencesUtils.getInstance(MyApplication.getContext()).save("isControlStatus", 0);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    private Intent launch() {
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
        // Advances the paused main looper by 1.1 s of fake time so that anything the logo screen
        // scheduled within that window runs. Without this no next activity has been started yet
        // and the returned intent is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(logo.get()).getNextStartedActivity();
        // Destroying the controller keeps this logo screen from staying alive while the next
        // launch builds another one.
        logo.destroy();
        return next;
    }
}
