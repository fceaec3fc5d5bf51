/*
 * Exercises the device screens against a FakeScooter reached through the app's real BleService.
 * connect() builds the scooter, starts the service, asks it over EventBus to connect and then
 * answers that link. Each test then opens screens with start(), clicks, checks the frame written
 * and plays the scooter's +ACK reply. CarConfig, YBConfig and BLEConfig are static app state that
 * the screens read on open and write on change, so tests set them before opening a screen.
 * tearDown destroys every opened screen, stops the service so nothing stays on EventBus, and
 * restores BLEConfig.PWD.
 */
package com.elrofen.app.bleoverseascontrol.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.FakeScooter;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevRequestConEvent;
import com.elrofen.app.bleoverseascontrol.data.BLEConfig;
import com.elrofen.app.bleoverseascontrol.data.CarConfig;
import com.elrofen.app.bleoverseascontrol.data.YBConfig;
import com.elrofen.app.bleoverseascontrol.user.ProfileTest;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.config.DeviceInformationActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.BuletoothPwdModity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.GearAdjustActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.ModifyNameActivity;
import com.elrofen.app.bleoverseascontrol.view.custom.GearAdjustView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import accountserver.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device settings, top speed and Bluetooth key against a played scooter. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /**
     * Every controller from start() is kept here so tearDown can destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Read when the test instance is built. JUnit builds a new instance per test, so each test
     * restores the key it found at its own start.
     */
    private final String pwd = BLEConfig.PWD;

    @After
    public void tearDown() {
        for (ActivityController<?> c : screens) {
            c.destroy();
        }
        FakeScooter.stopService();
        BLEConfig.PWD = pwd;
    }

    @Test
    public void settingsShowTheConfigSendTheirCommandsAndRename() {
        FakeScooter scooter = connect("C0:00:00:00:07:01");
        // These three values are what the screen shows on open: open mode 1 checks the start
        // switch, 0 leaves the half switch off, and show mode 1 selects the male radio, as the
        // asserts below check.
        CarConfig.carOpenMode = 1;
        CarConfig.carCruise = 0;
        YBConfig.YB_SHOW_MODE = 1;
        DeviceInformationActivity screen = start(DeviceInformationActivity.class, new Intent().putExtra("bean", car()));
        Switch startMode = screen.findViewById(R.id.sw_start_mode);
        assertTrue(startMode.isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.sw_half_onoff)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_btn_male)).isChecked());

        startMode.performClick();
        assertEquals(0, CarConfig.carOpenMode);
        // Frames read "AT+OK<name>=" then the Bluetooth key, the fields and a sequence; turning
        // the switch off sends mode 0.
        assertTrue(scooter.written().startsWith("AT+OKSUM=" + BLEConfig.PWD + ",0,"));
        // The dialog stays up while the command waits for its reply. The "1,1" ack is what closes
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        scooter.ack("SUM", "1,1");
        assertFalse(dialog.isShowing());

        screen.findViewById(R.id.radio_btn_foot).performClick();
        assertEquals(0, YBConfig.YB_SHOW_MODE);
        // The ECP frame carries the current MAX_SPEED and ADD_MODE with the new show mode 0, in
        // that order.
        assertTrue(scooter.written().startsWith("AT+OKECP=" + BLEConfig.PWD + "," + CarConfig.MAX_SPEED + ","
                + CarConfig.ADD_MODE + ",0,"));

        screen.findViewById(R.id.rl_name_change).performClick();
        // The rename screen is opened with the exact intent the info screen started, so it gets
        // the car name from it.
        Intent rename = shadowOf(screen).getNextStartedActivity();
        ModifyNameActivity modify = start(ModifyNameActivity.class, rename);
        EditText name = modify.findViewById(R.id.et_name);
        assertEquals("ES200D", name.getText().toString());
        // A whitespace-only name is refused with a toast before any frame is written.
        name.setText("  ");
        modify.findViewById(R.id.tv_save).performClick();
        assertEquals(modify.getString(R.string.modify_name_empty), ShadowToast.getTextOfLatestToast());
        name.setText("Blue Arrow");
        modify.findViewById(R.id.tv_save).performClick();
        assertTrue(scooter.written().startsWith("AT+OKNAM=" + BLEConfig.PWD + ",Blue Arrow,"));
        scooter.ack("NAM", "1,1");
        assertTrue(modify.isFinishing());
        // Result code 3 is handed back to the info screen through receiveResult; that is the only
        // way the new name reaches tv_car_name in this test.
        assertEquals(3, shadowOf(modify).getResultCode());
        shadowOf(screen).receiveResult(rename, 3, shadowOf(modify).getResultIntent());
        assertEquals("Blue Arrow", ((TextView) screen.findViewById(R.id.tv_car_name)).getText().toString());
    }

    @Test
    public void releasingOnTheMiddleStopSets20AndAFailedSendShowsItsToast() {
        FakeScooter scooter = connect("C0:00:00:00:07:02");
        CarConfig.MAX_SPEED = 15;
        CarConfig.ADD_MODE = 0;
        GearAdjustActivity screen = start(GearAdjustActivity.class, new Intent());
        GearAdjustView gear = screen.findViewById(R.id.gear);

        // Starting from 15 km/h with ADD_MODE 0, a release 3 px right of the view's centre lands
        // on the middle stop. That gives 20 km/h and ADD_MODE 1, shown and sent in the ECP frame.
        release(gear, gear.getWidth() / 2f + 3);
        assertEquals(20, CarConfig.MAX_SPEED);
        assertEquals(1, CarConfig.ADD_MODE);
        assertEquals("20km/h", ((TextView) screen.findViewById(R.id.tv_speed)).getText().toString());
        assertTrue(scooter.written().startsWith("AT+OKECP=" + BLEConfig.PWD + ",20,1,"));

        // A non-zero write result makes the shadowed write fail, so the next release ends in the
        // send-failure toast instead of a frame.
        shadowOf(scooter.gatt()).setWriteCharacteristicResult(1);
        release(gear, gear.getWidth() / 2f);
        assertEquals(screen.getString(R.string.cmd_send_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothKeyRulesThenTheNewKeyReachesScooterAndServer() throws Exception {
        // The server and sign-in come first so the new key can be stored for the IMEI at the end.
        final AccountServer server = AppTestSupport.server();
        AppTestSupport.signIn("rider@example.com", "Abc12345");
        FakeScooter scooter = connect("C0:00:00:00:07:03");
        BuletoothPwdModity screen = start(BuletoothPwdModity.class, new Intent().putExtra("imei", "860000000000002"));
        // Each rejected input only changes tv_1: 3 characters is too short, 20 too long, a space
        // is refused, and a mismatch with the confirmation is refused.
        confirmKey(screen, "abc", "abc");
        assertEquals(screen.getString(R.string.pwd_length_min), text(screen, R.id.tv_1));
        confirmKey(screen, "abcdefghijklmnopqrst", "abcdefghijklmnopqrst");
        assertEquals(screen.getString(R.string.pwd_length_max), text(screen, R.id.tv_1));
        confirmKey(screen, "ab cd", "ab cd");
        assertEquals(screen.getString(R.string.pwd_not_space), text(screen, R.id.tv_1));
        confirmKey(screen, "abcd1234", "abcd1235");
        assertEquals(screen.getString(R.string.pwd_intput_inconsistent), text(screen, R.id.tv_1));

        // A fresh key on each run, so an earlier run cannot have stored it already. It is "K" plus
        // at most five digits; uptime 1234567 gives "K34567".
        final String key = "K" + SystemClock.uptimeMillis() % 100000;
        String old = BLEConfig.PWD;
        // the server's record is sent with a stale key first
        ProfileTest.staleKey();
        confirmKey(screen, key, key);
        // The PWD frame carries the current key first, then the new one.
        assertTrue(scooter.written().startsWith("AT+OKPWD=" + old + "," + key + ","));
        scooter.ack("PWD", "1,1");
        // The app's stored key changes only once the scooter acks "1,1".
        assertEquals(key, BLEConfig.PWD);
        assertTrue(screen.isFinishing());
        // The server update is asynchronous, so it is polled until the IMEI's stored key matches.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return key.equals(server.bluetoothKey("860000000000002"));
            }
        });
    }

    /** Refusals reach the screens that asked: the message shows, the dialog closes, the old key and name stay. */
    @Test
    public void refusedKeyChangeAndRenameShowTheMessageAndKeepTheOldValues() {
        FakeScooter scooter = connect("C0:00:00:00:07:04");
        String old = BLEConfig.PWD;
        BuletoothPwdModity key = start(BuletoothPwdModity.class, new Intent().putExtra("imei", "860000000000002"));
        confirmKey(key, "abcd1234", "abcd1234");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "0,0" is a refusal: the toast shows, the dialog closes, the key stays the old one and
        // the screen stays open.
        scooter.ack("PWD", "0,0");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals(old, BLEConfig.PWD);
        assertFalse(key.isFinishing());

        // With carName prefilled and not edited, save sends the current name unchanged.
        ModifyNameActivity modify = start(ModifyNameActivity.class, new Intent().putExtra("carName", "ES200D"));
        modify.findViewById(R.id.tv_save).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // "1,0" is also a refusal for a rename, so the screen stays open.
        scooter.ack("NAM", "1,0");
        assertEquals("修改蓝牙名称失败", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertFalse(modify.isFinishing());
    }

    /**
     * Shared with FirmwareUpdateTest. Its name "ES200D" is what the rename screen shows prefilled.
     */
    static BlueCarBean car() {
        BlueCarBean car = new BlueCarBean();
        car.setName("ES200D");
        car.setType("S200T");
        car.setSn("860000000000001");
        return car;
    }

    static FakeScooter connect(String mac) {
        // Advertises as "S200T:" plus the address, such as "S200T:C0:00:00:00:07:01".
        FakeScooter scooter = new FakeScooter(mac, "S200T:" + mac);
        FakeScooter.startService();
        // The service must be running before this post because it is the EventBus subscriber.
        // acceptConnection then answers the gatt the service opened.
        EventBus.getDefault().post(new BleDevRequestConEvent(0, mac));
        scooter.acceptConnection();
        return scooter;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the screen is visible and clickable when
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static void release(View view, float x) {
        // Both events are at the same x and y 10 with time 0, so the view sees a tap released at
        // x.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirmKey(Activity screen, String key, String confirm) {
        ((EditText) screen.findViewById(R.id.et_new_password)).setText(key);
        ((EditText) screen.findViewById(R.id.et_new_confirm)).setText(confirm);
        screen.findViewById(R.id.tv_confirm).performClick();
        // Idling runs whatever the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
