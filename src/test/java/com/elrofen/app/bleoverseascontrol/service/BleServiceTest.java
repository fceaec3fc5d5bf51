/*
 * Tests BleService only through EventBus. The test posts scan, connect, command and data requests,
 * and plays the scooter through FakeScooter. Every event of the subscribed types is recorded in
 * one list, which small helpers then filter. The test subscribes to the very request types it
 * posts, so each recorded sequence starts with the request itself: a disconnect request shows as 1
 * followed by the service's answer 4. Much of the service state is static (BLEConfig, CarConfig,
 * CarRunState, CmdFlag), so each test sets the fields it depends on before posting.
 */
package com.elrofen.app.bleoverseascontrol.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import com.elrofen.app.bleoverseascontrol.FakeScooter;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.bean.event.BleComDataEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevRequestConEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevScanEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.BleErrorStaus;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdReportEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdResultEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdRevEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdSendEvent;
import com.elrofen.app.bleoverseascontrol.data.BLEConfig;
import com.elrofen.app.bleoverseascontrol.data.BindData;
import com.elrofen.app.bleoverseascontrol.data.CarConfig;
import com.elrofen.app.bleoverseascontrol.data.CarRunState;
import com.elrofen.app.bleoverseascontrol.data.CmdFlag;
import com.elrofen.app.bleoverseascontrol.data.YBConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BleService driven by EventBus requests, with the test playing the scooter. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private static final String MAC = "C8:47:8C:00:21:01";
    /**
     * The subscribers below fill this list. Tests clear it before each step, so a helper sees only
     * that step's events.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(BleDevScanEvent e) {
        events.add(e);
    }

    @Subscribe
    public void on(BleDevRequestConEvent e) {
        events.add(e);
    }

    @Subscribe
    public void on(CmdResultEvent e) {
        events.add(e);
    }

    @Subscribe
    public void on(CmdRevEvent e) {
        events.add(e);
    }

    @Subscribe
    public void on(CmdReportEvent e) {
        events.add(e);
    }

    @Subscribe
    public void on(BleErrorStaus e) {
        events.add(e);
    }

    @Subscribe
    public void on(BleComDataEvent e) {
        events.add(e);
    }

    @Before
    public void setUp() {
        // Registration is required for the @Subscribe methods to receive anything. tearDown
        // unregisters, so a later test instance is the only one receiving events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Stops the scooter service, so each test starts its own.
        FakeScooter.stopService();
    }

    @Test
    public void scanListsScootersReportsTheAimOrTimesOut() {
        new FakeScooter("C8:47:8C:00:21:02", "ES200T:A1");
        FakeScooter aim = new FakeScooter(MAC, "S200T:B2");
        FakeScooter.startService();
        // Scans with "S200T:B2" as the aim. Each found scooter is reported with code 5 and a
        // BlueCarBean, and the aim with code 3 carrying its device.
        EventBus.getDefault().post(new BleDevScanEvent(1, "S200T:B2"));
        // Compared as sets, because the test does not fix the order in which the two scooters are
        // found.
        assertEquals(new HashSet<>(Arrays.asList("ES200T:A1", "S200T:B2")), new HashSet<>(foundNames()));
        assertEquals(aim.device, scanObj(3));

        events.clear();
        EventBus.getDefault().post(new BleDevScanEvent(1, "S200T:ZZ"));
        assertEquals(2, foundNames().size());
        // No scooter has the name "S200T:ZZ", so no code 4 is reported while the scan is still
        // running.
        assertNull(scanObj(4));
        // After 11 s of fake time the scan has timed out: code 4 carries the searched name, and no
        // aim (3) was reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("S200T:ZZ", scanObj(4));
        assertNull(scanObj(3));
    }

    @Test
    public void connectEndsInTwoAndSixDisconnectInFour() {
        FakeScooter scooter = new FakeScooter(MAC, "S200T:B2");
        // Started as LogoActivity starts it on Android 8+, the service must be in the foreground.
        assertNotNull(shadowOf(FakeScooter.startService()).getLastForegroundNotification());
        // Nothing connected: the disconnect request answers 4 at once.
        EventBus.getDefault().post(new BleDevRequestConEvent(1, null));
        // 1 is the posted request itself, and 4 is the service's answer when nothing is connected.
        assertEquals(Arrays.asList(1, 4), conCodes());

        events.clear();
        EventBus.getDefault().post(new BleDevRequestConEvent(0, MAC));
        scooter.acceptConnection();
        // A connect request (0) on an accepted link is followed by 6 and then 2. After that the
        // static state reads connected and BindData holds the scooter's device.
        assertEquals(Arrays.asList(0, 6, 2), conCodes());
        assertTrue(CarRunState.isConnect);
        assertEquals(scooter.device, BindData.bleDevice);

        events.clear();
        EventBus.getDefault().post(new BleDevRequestConEvent(1, null));
        // Past the 5 s watch: the disconnect arrived, so no 5 (disconnect failed) follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList(1, 4), conCodes());
        assertFalse(CarRunState.isConnect);

        // A link that drops before it is up is a failed connect (3).
        FakeScooter other = new FakeScooter("C8:47:8C:00:21:03", "S200T:C3");
        events.clear();
        EventBus.getDefault().post(new BleDevRequestConEvent(0, other.address));
        // Reporting GATT_FAILURE with a disconnected state before the link is up produces 3, the
        // failed-connect code.
        shadowOf(other.device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        // Idles the main looper so the connection change is handled before the events are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0, 3), conCodes());
    }

    @Test
    public void commandsWriteTheirFramesAndRepliesComeBackAsRevEvents() {
        FakeScooter scooter = connected();
        // The fixed key, lock and open flags make the frame text predictable. CMD_NO 300 is
        // 0x012C, and each send increments it, so the four frames end in 012C, 012D, 012E and
        // 012F.
        BLEConfig.PWD = "K3Y9PW";
        CarConfig.allLock = 1;
        CarConfig.isOpen = true;
        CmdFlag.CMD_NO = 300;
        String[] frames = {"AT+OKTET=1,012C$\r\n", "AT+OKLOC=K3Y9PW,012D$\r\n",
                "AT+OKSCT=K3Y9PW,1,1,1,1,1,012E$\r\n", "AT+OKLED=K3Y9PW,0,1,012F$\r\n"};
        int[] cmds = {3, 5, 6, 8};
        for (int i = 0; i < cmds.length; i++) {
            events.clear();
            EventBus.getDefault().post(new CmdSendEvent(cmds[i]));
            // Each frame is checked against what the scooter received on 2c01. The first event
            // after each send is that command's CmdResultEvent.
            assertEquals(frames[i], scooter.written("2c01"));
            CmdResultEvent sent = (CmdResultEvent) events.get(0);
            assertEquals(cmds[i], sent.cmd);
            assertTrue(sent.isSuccess);
        }
        events.clear();
        // The LED reply "1,1" is matched to the last command sent (command 8, number 0x12F) and
        // reported as SUCCESS.
        scooter.ack("LED", "1,1");
        BleService.RevResult ok = ((CmdRevEvent) events.get(0)).object;
        assertEquals(BleService.RevResult.SUCCESS, ok.result);
        assertEquals(8, ok.cmd);
        assertEquals(0x12F, ok.cmdNo);

        EventBus.getDefault().post(new CmdSendEvent(5));
        events.clear();
        // A lock reply of "0" is reported as ERR, with the service's error text in errMsg.
        scooter.ack("LOC", "0");
        BleService.RevResult wrong = ((CmdRevEvent) events.get(0)).object;
        assertEquals(BleService.RevResult.ERR, wrong.result);
        assertEquals("密码错误", wrong.errMsg);

        events.clear();
        // An unknown command number such as 99 posts a CmdResultEvent with isSuccess false.
        EventBus.getDefault().post(new CmdSendEvent(99));
        assertFalse(((CmdResultEvent) events.get(0)).isSuccess);
    }

    @Test
    public void capReplyWithTheCarSerialSucceeds() {
        FakeScooter scooter = connected();
        BLEConfig.SN = "SN0021";
        // The CAP frame carries CarConfig.SN and typeName, not BLEConfig.SN. A reply with the same
        // serial and type gives a result with no error message.
        CarConfig.SN = "CAR0021";
        CarConfig.typeName = "ES300T";
        EventBus.getDefault().post(new CmdSendEvent(2));
        assertTrue(scooter.written("2c01").startsWith("AT+OKCAP=CAR0021,ES300T,"));
        events.clear();
        scooter.ack("CAP", "CAR0021,ES300T");
        BleService.RevResult result = ((CmdRevEvent) events.get(0)).object;
        assertNull(result.errMsg);
        assertEquals(2, result.cmd);
    }

    @Test
    public void codeBindGoesTo2c02AndAFailedWritePostsItsFailCode() {
        FakeScooter scooter = connected();
        EventBus.getDefault().post(new BleComDataEvent(17, "QR0021"));
        // Data code 17 is written to 2c02 as "AT+2=1," plus the code. The single recorded event is
        // the request itself, so a successful write posts nothing more.
        assertEquals("AT+2=1,QR0021\r\n", scooter.written("2c02"));
        assertEquals(1, events.size());

        // Once the GATT write returns busy, the next bind request posts BACK_BIND_BAR_CODE_FAIL as
        // the last event.
        shadowOf(scooter.gatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        EventBus.getDefault().post(new BleComDataEvent(17, "QR0022"));
        assertEquals(BleComDataEvent.BACK_BIND_BAR_CODE_FAIL, ((BleComDataEvent) events.get(events.size() - 1)).code);
    }

    @Test
    public void reportsFillRunStateAndANonZeroFaultPostsErrorStatus() {
        FakeScooter scooter = connected();
        // The switch mode 2 set here must show up in the OKONF frame written in answer to the
        // report.
        CarConfig.carSwitchMode = 2;
        // The report arrives on 2c03, and the ECU values are scaled as the assertions show. Speed
        // 253 becomes 25.3, current mileage 1234 becomes 12.34, and total mileage 9876 becomes
        // 987.6.
        scooter.send("2c03", "+RESP:OKINF=ECU,0,253,1234,150,9876,42,1,2,"
                + "BMS,30,31,87,98,3301,3290,35,28,1500,3650,0,12,"
                + "Meter,100,0,0,1,1,0,1$\r\n");
        assertEquals(0, CarRunState.lock);
        assertEquals(25.3f, CarRunState.speed, 0.001f);
        assertEquals(12.34f, CarRunState.curMileage, 0.001f);
        assertEquals(987.6f, CarRunState.totalMileage, 0.01f);
        assertEquals(2, CarRunState.motorPattern);
        assertEquals(87, CarRunState.power);
        assertEquals(3650, CarRunState.voltage);
        assertEquals(12, CarRunState.cycleIndex);
        assertEquals(1, CarConfig.carCruise);
        // The Meter block's last flag 1 asks for the switch mode at once (command 15).
        assertTrue(scooter.written("2c01").startsWith("AT+OKONF=" + BLEConfig.PWD + ",2,"));
        assertNotNull(last(CmdReportEvent.class));

        events.clear();
        // An OKECO fault code of 0 posts no error status. Code 17 sets CarConfig.errCode to "17"
        // and posts one.
        scooter.send("2c01", "+RESP:OKECO=0,0$\r\n");
        assertNull(last(BleErrorStaus.class));
        scooter.send("2c01", "+RESP:OKECO=17,5$\r\n");
        assertEquals("17", CarConfig.errCode);
        assertNotNull(last(BleErrorStaus.class));
    }

    @Test
    public void settingsReplyFillsTheConfigs() {
        FakeScooter scooter = connected();
        // Command 10 is sent first, so the ALC reply below is matched to it. The reply's CON, CAP,
        // XWM, ECP and VER blocks fill BLEConfig, CarConfig and YBConfig.
        EventBus.getDefault().post(new CmdSendEvent(10));
        events.clear();
        scooter.ack("ALC", "CON,SN0021,320,1100,40,90,1,0,CAP,CAR0021,ES300T,XWM,1,"
                + "ECP,20,1,1,250,30,VER,Y1.2,YW3,C2.0,CW4,B1.5,BW6");
        BleService.RevResult result = ((CmdRevEvent) events.get(0)).object;
        assertEquals(BleService.RevResult.SUCCESS, result.result);
        assertEquals(10, result.cmd);
        assertEquals("SN0021", BLEConfig.SN);
        assertEquals(320, BLEConfig.SPACE);
        assertEquals(90, BLEConfig.MAX_SPACE);
        assertEquals(1, BLEConfig.mode);
        assertEquals("ES300T", CarConfig.typeName);
        assertEquals(20, CarConfig.MAX_SPEED);
        assertEquals(30, CarConfig.WAIT_TIME);
        assertEquals("C2.0", CarConfig.controlSV);
        assertEquals(1, YBConfig.YB_SHOW_MODE);
        assertEquals("Y1.2", YBConfig.softVersion);
    }

    private FakeScooter connected() {
        // Creates a scooter, starts the service, connects, and accepts the link. It then clears
        // the events, so callers see only what they trigger.
        FakeScooter scooter = new FakeScooter(MAC, "S200T:B2");
        FakeScooter.startService();
        EventBus.getDefault().post(new BleDevRequestConEvent(0, MAC));
        scooter.acceptConnection();
        events.clear();
        return scooter;
    }

    private List<String> foundNames() {
        List<String> names = new ArrayList<>();
        for (Object e : events) {
            // Code 5 events are the found scooters, and their obj is a BlueCarBean.
            if (e instanceof BleDevScanEvent && ((BleDevScanEvent) e).code == 5) {
                names.add(((BlueCarBean) ((BleDevScanEvent) e).obj).getName());
            }
        }
        return names;
    }

    private List<Integer> conCodes() {
        List<Integer> codes = new ArrayList<>();
        for (Object e : events) {
            if (e instanceof BleDevRequestConEvent) {
                codes.add(((BleDevRequestConEvent) e).code);
            }
        }
        return codes;
    }

    private Object scanObj(int code) {
        Object obj = null;
        for (Object e : events) {
            // Keeps the last match, so a later event with the same code wins; null means there was
            // none.
            if (e instanceof BleDevScanEvent && ((BleDevScanEvent) e).code == code) {
                obj = ((BleDevScanEvent) e).obj;
            }
        }
        return obj;
    }

    private Object last(Class<?> type) {
        // Returns the last recorded event of the given type, or null when none was recorded.
        Object found = null;
        for (Object e : events) {
            if (type.isInstance(e)) {
                found = e;
            }
        }
        return found;
    }
}
