/*
 * Robolectric test for the device list screen. It lists a seeded account's two cars, unbinds the
 * first, and checks the EventBus event and the toast. It then reopens the list to find one car and
 * follows the add button. Unbound collects NotificationControlFinish events only while registered.
 * The test unregisters it in finally, so the default bus keeps no subscriber after the test.
 */
package com.elrofen.app.bleoverseascontrol.user;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.event.NotificationControlFinish;
import com.elrofen.app.bleoverseascontrol.view.activity.main.add.SearchDeviceActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.DevicedManagerActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    public static class Unbound {
        /**
         * IMEIs in arrival order; toString gives the bracketed list the test compares.
         */
        final List<String> imeis = new ArrayList<>();

        @Subscribe
        public void on(NotificationControlFinish event) {
            imeis.add(event.imei);
        }
    }

    /** Opens the screen and waits for the account's cars (fleet@example.com has its own seeded cars). */
    private static RecyclerView openList(final int cars) throws Exception {
        Activity activity = Robolectric.buildActivity(DevicedManagerActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.rcy_deviced);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the adapter holds exactly the expected number of rows loaded from
                // the server.
                return list.getAdapter().getItemCount() == cars;
            }
        });
        // Measuring and laying out the list at 480 by 800 by hand creates the view holders that
        // findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String name(RecyclerView list, int row) {
        // Needs a laid-out holder at that position, which openList provides for rows that fit
        // within its 800-pixel height.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void listsUnbindsAndAdds() throws Exception {
        AppTestSupport.signIn("fleet@example.com", "Abc12345");
        final RecyclerView list = openList(2);
        assertEquals("Urban", name(list, 0));
        assertEquals("Trail", name(list, 1));

        Unbound unbound = new Unbound();
        // Registered before the tap so the event raised during the unbind reaches it.
        EventBus.getDefault().register(unbound);
        try {
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_remove_binding).performClick();
            AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getAdapter().getItemCount() == 1;
                }
            });
        } finally {
            EventBus.getDefault().unregister(unbound);
        }
        // Exactly one event, for the removed car.
        assertEquals("[860000000000004]", unbound.imeis.toString());
        assertEquals(list.getContext().getString(R.string.unbind_succcess), ShadowToast.getTextOfLatestToast());

        // The server no longer lists it; the add button opens the search screen.
        RecyclerView again = openList(1);
        assertEquals("Trail", name(again, 0));
        Activity activity = (Activity) again.getContext();
        activity.findViewById(R.id.iv_device_add).performClick();
        assertEquals(SearchDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the search screen also finishes the list screen.
        assertTrue(activity.isFinishing());
    }
}
