/*
 * Exercises the add-device search screen while two FakeScooter devices advertise. Both scooters
 * show up as rows in the list. Connecting needs a key of acceptable length typed into a dialog. A
 * valid key is stored and opens ControlActivity for the chosen scooter. The scooters are created
 * before FakeScooter.startService and before the activity is built, so they exist when the screen
 * starts searching.
 */
package com.elrofen.app.bleoverseascontrol.main;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.FakeScooter;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.data.BLEConfig;
import com.elrofen.app.bleoverseascontrol.view.activity.main.add.SearchDeviceActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.ControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchDeviceTest {
    private ActivityController<SearchDeviceActivity> controller;

    @After
    public void close() {
        controller.destroy();
        // Stops the service started during the test, so the next test begins without it.
        FakeScooter.stopService();
    }

    @Test
    public void listsFoundScootersRefusesShortKeyAndOpensControl() {
        new FakeScooter("AA:BB:CC:00:06:11", "ES200D");
        new FakeScooter("AA:BB:CC:00:06:12", "ES500A");
        FakeScooter.startService();
        controller = Robolectric.buildActivity(SearchDeviceActivity.class).setup();
        SearchDeviceActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.rcy_search);
        // Rows exist only after an explicit measure and layout. getChildAt(1) is then the second
        // row, which the later bean check shows is the ES500A.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getChildCount());

        list.getChildAt(1).findViewById(R.id.iv_connect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText key = dialog.findViewById(R.id.et_blue_password);
        // Three characters are refused: a pwd_length_min toast appears and the dialog stays open
        // for another try.
        key.setText("123");
        dialog.findViewById(R.id.dialog_btn_confirm).performClick();
        assertEquals(activity.getString(R.string.pwd_length_min), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        key.setText("654321");
        dialog.findViewById(R.id.dialog_btn_confirm).performClick();
        // The accepted key is kept in the static BLEConfig.PWD, which later command frames read.
        // The search screen then finishes itself after starting ControlActivity.
        assertEquals("654321", BLEConfig.PWD);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        BlueCarBean bean = next.getParcelableExtra("carInformation");
        assertEquals("ES500A", bean.getName());
        assertTrue(activity.isFinishing());
    }
}
