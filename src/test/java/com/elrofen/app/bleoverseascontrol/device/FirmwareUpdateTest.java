/*
 * Drives the firmware flows end to end. check() sets the versions in YBConfig and CarConfig, opens
 * DeviceInformationActivity, taps update and waits for the UpdataDialog built from the
 * AccountServer's answer. confirm() taps the dialog's entry and opens DeviceUpdateActivity with
 * the intent it started. That screen downloads the file, then talks to the FakeScooter: type "0"
 * leads to DfuService, and type "1" walks numbered frames answered on 2c04. served() checks the
 * downloaded size against the file in stubs/server/files. tearDown destroys the screens and stops
 * BleService.
 */
package com.elrofen.app.bleoverseascontrol.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.FakeScooter;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.data.CarConfig;
import com.elrofen.app.bleoverseascontrol.data.YBConfig;
import com.elrofen.app.bleoverseascontrol.service.DfuService;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.DeviceUpdateActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.UpdataSuccessfulActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.config.DeviceInformationActivity;
import com.elrofen.app.bleoverseascontrol.view.dialog.UpdataDialog;
import com.elrofen.downloadlib.bean.FileInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import no.nordicsemi.android.dfu.DfuBaseService;

import static com.elrofen.app.bleoverseascontrol.device.DeviceSettingsTest.connect;
import static com.elrofen.app.bleoverseascontrol.device.DeviceSettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Firmware check, Bluetooth DFU and controller upgrade against the server stand-in and a played scooter. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Kept in a field because confirm() reads the activity this screen started, and the first test
     * taps it a second time.
     */
    private DeviceInformationActivity info;

    @After
    public void tearDown() {
        for (ActivityController<?> c : screens) {
            c.destroy();
        }
        FakeScooter.stopService();
    }

    @Test
    public void olderScooterGetsTheUpdateDialogAndACurrentOneTheLatestToast() throws Exception {
        AppTestSupport.server();
        UpdataDialog dialog = check("V1.0.0", "V2.0.0");
        ViewPager pager = dialog.findViewById(R.id.dialog_viewpager);
        // With both versions behind the server's offer, the pager has one page per part, two here.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("V1.1.0", ((TextView) pager.getChildAt(0).findViewById(R.id.tv_version_number)).getText().toString());
        // Sizes in whole megabytes: each small file shows 1M.
        assertEquals(info.getString(R.string.upgrade_size) + "1M",
                ((TextView) pager.getChildAt(0).findViewById(R.id.tv_update_size)).getText().toString());
        dialog.dismiss();

        // With the versions raised to V1.1.0 and V2.1.0, the same tap must end in the
        // latest-version toast instead of a dialog.
        YBConfig.softVersion = "V1.1.0";
        CarConfig.controlSV = "V2.1.0";
        // Cleared so a toast from earlier in the test cannot satisfy the wait.
        ShadowToast.reset();
        info.findViewById(R.id.rl_hardware_update).performClick();
        final String latest = info.getString(R.string.latest_version);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return latest.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void bluetoothDfuDownloadsEntersDfuModeRunsDfuServiceAndOpensSuccess() throws Exception {
        AppTestSupport.server();
        final FakeScooter scooter = connect("C0:00:00:00:08:01");
        DeviceUpdateActivity screen = confirm(check("V1.0.0", "V2.1.0"), "0");
        FileInfo file = screen.getIntent().getParcelableExtra("fileinfo");
        // The SCT frame is written only after the download ends, so waiting for it means the file
        // is complete on disk.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(scooter.written()).startsWith("AT+OKSCT=");
            }
        });
        assertEquals(served(file), new File(file.localPath).length());
        assertEquals("100.0%", text(screen, R.id.tv_load_progress));

        // The six-field ack lets the app start DfuService, and the next asserts read that
        // service's start intent.
        scooter.ack("SCT", "1,1,1,1,1,1");
        Intent dfu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(scooter.address, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(file.localPath, dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        // Mimics the DFU library's progress broadcast; 40 shows as "40%".
        dfuProgress(scooter.address, 40);
        assertEquals("40%", text(screen, R.id.tv_load_progress));
        // PROGRESS_COMPLETED is what makes the screen open the success activity.
        dfuProgress(scooter.address, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(UpdataSuccessfulActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controllerUpgradeWalksTheFramesAndOpensSuccess() throws Exception {
        AppTestSupport.server();
        FakeScooter scooter = connect("C0:00:00:00:08:02");
        DeviceUpdateActivity screen = confirm(check("V1.1.0", "V2.0.0"), "1");
        // One frame per 128 bytes, rounded up. For example, a 300-byte file gives ceil(300 /
        // 128.0) = 3 frames.
        int frames = (int) Math.ceil(startUpgrade(scooter, screen) / 128.0);

        // UAS=5 answers the URD request and makes the app write the UPS frame. Each UAS=1 then
        // asks for the next data frame.
        scooter.send("2c04", "+ACK:OKUAS=5$\r\n");
        assertTrue(scooter.written().startsWith("AT+OKUPS="));
        for (int i = 1; i <= frames; i++) {
            scooter.send("2c04", "+ACK:OKUAS=1$\r\n");
            byte[] frame = shadowOf(scooter.gatt()).getLatestWrittenBytes();
            // Each data frame begins with its number as two big-endian bytes, counting from 1;
            // bytes 0x00 0x03 read as 3.
            assertEquals(i, (frame[0] & 0xFF) << 8 | frame[1] & 0xFF);
            // Progress is checked once, at frame frames / 2 + 1; with 10 frames that is frame 6.
            if (i == frames / 2 + 1) {
                assertEquals("50%", text(screen, R.id.tv_load_progress));
            }
        }
        // UAS=8 after the last frame ends the upgrade and opens the success screen.
        scooter.send("2c04", "+ACK:OKUAS=8$\r\n");
        assertEquals(UpdataSuccessfulActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controllerUpgradeRefusedByTheScooterShowsTheFailure() throws Exception {
        AppTestSupport.server();
        FakeScooter scooter = connect("C0:00:00:00:08:03");
        DeviceUpdateActivity screen = confirm(check("V1.1.0", "V2.0.0"), "1");
        startUpgrade(scooter, screen);
        // UAS=4 refuses the upgrade: the failure text shows and progress resets to "0%".
        scooter.send("2c04", "+ACK:OKUAS=4$\r\n");
        assertEquals(screen.getString(R.string.upgrade_fail), text(screen, R.id.tv_update_show));
        assertEquals("0%", text(screen, R.id.tv_load_progress));
    }

    /** Asks the server about a scooter with these versions from the device settings and returns the dialog. */
    private UpdataDialog check(String soft, String control) throws Exception {
        YBConfig.softVersion = soft;
        CarConfig.controlSV = control;
        CarConfig.typeName = "ES200T";
        info = start(DeviceInformationActivity.class, new Intent().putExtra("bean", DeviceSettingsTest.car()));
        info.findViewById(R.id.rl_hardware_update).performClick();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof UpdataDialog && dialog.isShowing();
            }
        });
        return (UpdataDialog) ShadowDialog.getLatestDialog();
    }

    /** Confirms the dialog's only entry and opens the update screen it starts. */
    private DeviceUpdateActivity confirm(UpdataDialog dialog, String type) {
        dialog.findViewById(R.id.tv_confirm).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        // The dialog puts "0" for the Bluetooth upgrade and "1" for the controller upgrade.
        assertEquals(type, intent.getStringExtra("type"));
        return start(DeviceUpdateActivity.class, intent);
    }

    /** Waits for the controller file and the URD request it starts; returns the file's size. */
    private static long startUpgrade(final FakeScooter scooter, DeviceUpdateActivity screen) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The URD frame is written only after the controller file has downloaded.
                return String.valueOf(scooter.written()).startsWith("AT+OKURD=");
            }
        });
        FileInfo file = screen.getIntent().getParcelableExtra("fileinfo");
        assertEquals(served(file), new File(file.localPath).length());
        return served(file);
    }

    /** The length of the file the server stand-in serves at the entry's address. */
    private static long served(FileInfo file) {
        // Uses the url's last path segment, so a url ending "/files/ctrl.bin" maps to
        // stubs/server/files/ctrl.bin, resolved from the working directory. A missing file has
        // length 0.
        return new File("stubs/server/files", file.url.substring(file.url.lastIndexOf('/') + 1)).length();
    }

    /** What the DFU library broadcasts while it runs (DfuServiceListenerHelper listens for it). */
    private static void dfuProgress(String address, int percent) {
        // Sent through LocalBroadcastManager, where the DFU progress listener receives it. The
        // idle delivers it before the caller checks the screen.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                        .putExtra(DfuBaseService.EXTRA_DATA, percent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }
}
