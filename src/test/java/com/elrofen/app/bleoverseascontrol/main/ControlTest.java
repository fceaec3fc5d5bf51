/*
 * Drives the scooter control screen against FakeScooter, which plays the Bluetooth side. The app's
 * writes are read back with written(), and replies are injected with send for raw lines and ack
 * for a command's result. connect builds ControlActivity for a bound car, lets the scooter accept
 * the connection and reports the scooter as locked. The tests then tap lock, light, back and
 * switch, and check the commands written, the dialogs, toasts and labels, and the static state
 * left in CarRunState and CarConfig. close destroys the activity before stopping the fake service,
 * so each test starts with a new connection.
 */
package com.elrofen.app.bleoverseascontrol.main;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.FakeScooter;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.data.BLEConfig;
import com.elrofen.app.bleoverseascontrol.data.BindData;
import com.elrofen.app.bleoverseascontrol.data.CarConfig;
import com.elrofen.app.bleoverseascontrol.data.CarRunState;
import com.elrofen.app.bleoverseascontrol.database.CarManagerControlDB;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.ControlActivity;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private FakeScooter scooter;
    /**
     * Kept so that close can destroy the activity the test built.
     */
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    /** The rider's ES200D, opened and connected as the main screen leaves it. */
    @Before
    public void connect() {
        AppTestSupport.signedInAs("rider@example.com");
        scooter = new FakeScooter("AA:BB:CC:00:06:01", "ES200D");
        // Started before the activity is built, so the fake service is running when setup
        // connects.
        FakeScooter.startService();
        BlueCarBean bean = new BlueCarBean();
        bean.setName("ES200D");
        bean.setSn("860000000000001");
        bean.setType("ES200D-B2C");
        controller = Robolectric.buildActivity(ControlActivity.class,
                new Intent().putExtra("carInformation", bean)).setup();
        activity = controller.get();
        // Accepted only after setup, since the connection attempt is made while the activity
        // starts.
        scooter.acceptConnection();
        // Locked, as a scooter is when the app meets it.
        scooter.send("2c03", "+RESP:OKINF=ECU,1,0,0,0,0,0,0$\r\n");
    }

    @After
    public void close() {
        controller.destroy();
        FakeScooter.stopService();
    }

    @Test
    public void connectLockUnlockLightReportsFaultAndQuit() {
        assertTrue(CarRunState.isConnect);
        assertEquals(scooter.address, BindData.bleDevice.getAddress());
        assertEquals(activity.getString(R.string.control_connected), shown(R.id.tv_state));
        // The first write after connecting is the OKALC command.
        assertTrue(scooter.written().startsWith("AT+OKALC="));
        // Connecting records this car's serial under the signed-in user.
        assertEquals("860000000000001", CarManagerControlDB.getInstance(activity).getCarInformation("rider@example.com").getSn());
        assertEquals(1, SharedPreferencesUtils.getInstance(activity).getValue("isControlStatus", 0));

        // From the locked state, the lock button asks to unlock: the command's flags are all 0,
        // and a waiting dialog stays open until the scooter answers.
        activity.findViewById(R.id.tv_lock).performClick();
        assertTrue(scooter.written().startsWith("AT+OKSCT=" + BLEConfig.PWD + ",0,0,0,0,0,"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The leading 1 reports success, which closes the dialog and shows the unlocked label; the
        // second tap below sends all 1s and locks again.
        scooter.ack("SCT", "1,0,0,0,0,0");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.control_unlocked), shown(R.id.tv_lock));
        activity.findViewById(R.id.tv_lock).performClick();
        assertTrue(scooter.written().startsWith("AT+OKSCT=" + BLEConfig.PWD + ",1,1,1,1,1,"));
        scooter.ack("SCT", "1,1,1,1,1,1");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.control_locked), shown(R.id.tv_lock));

        // CarConfig.isOpen is static and may carry over from an earlier test, so the expected
        // command is derived from it: an open light sends 0 to turn off, and a closed one sends 1.
        boolean wasOpen = CarConfig.isOpen;
        activity.findViewById(R.id.tv_light).performClick();
        assertTrue(scooter.written().startsWith("AT+OKLED=" + BLEConfig.PWD + ",0," + (wasOpen ? "0," : "1,")));
        assertEquals(activity.getString(wasOpen ? R.string.control_light_off : R.string.control_light_on), shown(R.id.tv_light));

        // Speed arrives in tenths, so the 123 field appears as 12.3 km/h, and the BMS field 80
        // appears as Battery 80%.
        scooter.send("2c03", "+RESP:OKINF=ECU,0,123,100,200,5000,60,0,BMS,1,1,80,100,40,38,30,30,5,36,0$\r\n");
        assertEquals("12.3 km/h", shown(R.id.tv_speed));
        assertEquals("Battery 80%", shown(R.id.tv_battery));

        // The fault code after the comma, E05, is placed into the control_fault text.
        scooter.send("2c03", "+RESP:OKECO=12,E05$\r\n");
        assertEquals(activity.getString(R.string.control_fault, "E05"), shown(R.id.tv_fault));

        activity.onBackPressed();
        // Back asks for confirmation; confirming disconnects and finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
        // Idles the main looper so that whatever the confirmation queued there has run before the
        // state is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(CarRunState.isConnect);
        assertTrue(activity.isFinishing());
        assertEquals(0, SharedPreferencesUtils.getInstance(activity).getValue("isControlStatus", 1));
    }

    /** A refused lock (wrong key) or light shows the scooter's message and keeps the state. */
    @Test
    public void refusedLockAndLightShowTheMessageAndKeepTheState() {
        activity.findViewById(R.id.tv_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A leading 0 is a refusal: the dialog closes, the scooter's message is shown as a toast,
        // and the lock state is kept.
        scooter.ack("SCT", "0,0,0,0,0,0");
        assertFalse(dialog.isShowing());
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.control_locked), shown(R.id.tv_lock));

        boolean wasOpen = CarConfig.isOpen;
        activity.findViewById(R.id.tv_light).performClick();
        // A refused LED answer leaves CarConfig.isOpen and the label unchanged, so the expected
        // label is the opposite of the one after the successful toggle in the first test.
        scooter.ack("LED", "1,0");
        assertEquals("LED配置失败", ShadowToast.getTextOfLatestToast());
        assertEquals(wasOpen, CarConfig.isOpen);
        assertEquals(activity.getString(wasOpen ? R.string.control_light_on : R.string.control_light_off), shown(R.id.tv_light));
    }

    /** A row recycled from the current car's for another car loses the highlight. */
    @Test
    public void switchListHighlightsOnlyTheCurrentCar() throws Exception {
        // A real sign-in loads the account's car list from the server for the switch list.
        AppTestSupport.signIn("rider@example.com", "Abc12345");
        activity.findViewById(R.id.tv_switch).performClick();
        final RecyclerView list = activity.findViewById(R.id.rcy_switch);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE;
            }
        });
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binding one holder to position 0 and then to position 1 reproduces a recycled row
        // without any scrolling.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        TextView name = row.itemView.findViewById(R.id.tv_name);
        adapter.bindViewHolder(row, 0);
        // The current car's row is drawn in the highlight color.
        assertEquals(Color.parseColor("#004BDC"), name.getCurrentTextColor());
        adapter.bindViewHolder(row, 1);
        assertEquals("ES500A", name.getText().toString());
        // Rebinding the row to another car must reset the color instead of keeping the highlight.
        assertEquals(Color.parseColor("#333333"), name.getCurrentTextColor());
    }

    private String shown(int viewId) {
        // Reads a label's text for the assertions.
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }
}
