/*
 * Runs as a sticky Android service that links EventBus requests from the screens to an inherited
 * BLE connection, and turns the device's text replies back into events. Subscriber methods run on
 * the main thread and handle connect and disconnect, scanning, fixed AT commands and numbered
 * commands; packCmdStr builds the numbered ones, whose last field comes from the shared
 * CmdFlag.CMD_NO counter. Incoming text reaches dealRevData, which routes it by channel UUID to
 * dealAckData, dealReportData or dealUpgrade. These split it into comma fields and write into the
 * static CarRunState, CarConfig, BLEConfig and YBConfig holders, leaving the latest parse in
 * revResult. A firmware upgrade is a handshake: startUpgrade sends URD, then each UAS reply
 * decides which UpgradeFrame packet goes next, until a final code calls stopUpgrade.
 */
package com.elrofen.app.bleoverseascontrol.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.bean.LockStateInfo;
import com.elrofen.app.bleoverseascontrol.bean.event.BleComDataEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevRequestConEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevScanEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.BleErrorStaus;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdReportEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdResultEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdRevEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdSendEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.UpgradeActionEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.UpgradeResultEvent;
import com.elrofen.app.bleoverseascontrol.data.BLEConfig;
import com.elrofen.app.bleoverseascontrol.data.CarConfig;
import com.elrofen.app.bleoverseascontrol.data.CarRunState;
import com.elrofen.app.bleoverseascontrol.data.CmdFlag;
import com.elrofen.app.bleoverseascontrol.data.YBConfig;
import com.elrofen.app.bleoverseascontrol.policy.UpgradeFrame;
import com.elrofen.baseapp.utils.ByteUtils;
import com.elrofen.baseapp.utils.LogUtils;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleService extends BaseBleService {

    private final static String TAG = "BleService";
    /**
     * Non-final instance flag checked on every logi call; turning it off silences only logi, not
     * the direct LogUtils calls elsewhere in the class.
     */
    private boolean DEBUG_LOG = true;
    /**
     * Holds the handle returned by connectDevice for request code 0; the disconnect branch uses it
     * only to close the link when no active connection is known. It is not nulled after close.
     */
    private BluetoothGatt gatt;
    /**
     * Read by both getHeadInput and getHeadConfig, so outgoing headers and expected reply headers
     * always switch together; nothing shown changes it, so commands start with "AT+OK" and replies
     * are expected as "+ACK:OK" or "+RESP:OK".
     */
    private boolean isHead = true;


    /**
     * Replaced by every ack or report parse that gets past the '=' check. CmdRevEvent and
     * CmdReportEvent carry this same reference, so a subscriber sees the parse made just before
     * the post. An ack with no '=' returns before replacing it, so the earlier object, or null at
     * first, is posted.
     */
    private RevResult revResult;
    private void logi(String str) {
        if (!DEBUG_LOG)
            return;
        LogUtils.i(TAG, str);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logi("onCreate");
        // EventBus throws if the same subscriber registers twice, so the check keeps a repeated
        // onCreate from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent, which may then
        // be null, is not used.
        return START_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each bind exposes only a fixed string; all real traffic goes through
        // EventBus, not through the binder.
        return new MyBinder();
    }

    @Override
    public void onDestroy() {
        logi("onDestroy");
        super.onDestroy();
        // Unregisters after super.onDestroy, so events can still arrive while the base class tears
        // down.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public class MyBinder extends Binder {
        public String getData() {
            return "onBind Service";
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleDevRequestConEvent(BleDevRequestConEvent event) {
        if (event == null)
            return;

        // Code 0 asks for a connection, with obj cast to String as the device address; code 1 asks
        // for a disconnect. This service itself posts codes 2 to 6 of the same event type, so it
        // receives them too, and the switch lets them fall through unhandled.
        switch (event.code) {
            case 0:
                // Scanning is stopped before connecting, so a running scan does not continue
                // during the connection attempt.
                stopScanDev();
                gatt = connectDevice((String) event.obj);
                if (gatt == null) {
                    LogUtils.i(TAG, "连接的通讯接口失败");
                }
                break;
            case 1:
                // Three outcomes: with no connected device, the local gatt is closed, lock is set
                // to 1 and code 4 is posted from here. With a device but no conGatt, it is closed
                // and lock set, but no event is posted. Otherwise a disconnect is requested and
                // the inherited countDownTimer starts.
                if (conDevice == null) {
                    LogUtils.i(TAG, "当前无设备连接");
                    if(gatt != null)
                        gatt.close();
                    CarRunState.lock = 1;
                    EventBus.getDefault().post(new BleDevRequestConEvent(4, null));
                } else {
                    if (conGatt == null) {
                        if(gatt != null)
                            gatt.close();
                        CarRunState.lock = 1;
                        LogUtils.i(TAG, "通讯接口以及断开连接了");
                    } else {
                        conGatt.disconnect();
                        countDownTimer.start();
                    }
                }

                break;
        }
    }

    @Override
    protected void deviceDisConnectFailed() {
        // Each device callback clears isConnect before posting, so a delayed check in
        // deviceConnected that runs afterwards sees the drop.
        CarRunState.isConnect = false;
        EventBus.getDefault().post(new BleDevRequestConEvent(5, null));
    }

    @Override
    protected void deviceConnectFailed() {
        CarRunState.isConnect = false;
        EventBus.getDefault().post(new BleDevRequestConEvent(3, null));
    }

    @Override
    protected void deviceDisconnect() {
        CarRunState.isConnect = false;
        EventBus.getDefault().post(new BleDevRequestConEvent(4, null));
    }

    /**
     * isConnect becomes true at once, but code 2 is posted 1000 ms later on the main looper, and
     * only if the link has not dropped within that second.
     */
    @Override
    protected void deviceConnected() {
        // A drop and reconnect within the same second leaves two pending runnables that both see
        // isConnect true, so code 2 can be posted twice.
        CarRunState.isConnect = true;
        //连接成功要延时1秒才往外发通知连接成功
        new Handler(getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if (CarRunState.isConnect) {
                    EventBus.getDefault().post(new BleDevRequestConEvent(2, null));
                }
            }
        }, 1000);
    }

    @Override
    protected void deviceMessageOpen() {
        // Code 6 is posted right away, with no delay and no isConnect check.
        EventBus.getDefault().post(new BleDevRequestConEvent(6, null));
    }

    @Override
    protected void discoverNewDevice(BlueCarBean bean) {
        // Two result codes reach the scan screen: every listed device arrives as a BlueCarBean,
        // while the device matching the target name arrives as a raw BluetoothDevice.
        EventBus.getDefault().post(new BleDevScanEvent(BleDevScanEvent.RESULT_DISCOVER_LIST_DEV, bean));
    }

    @Override
    protected void discoverAimDevice(BluetoothDevice device) {
        EventBus.getDefault().post(new BleDevScanEvent(BleDevScanEvent.RESULT_DISCOVER_AIM_DEV, device));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleDevScanEvent(BleDevScanEvent event) {
        if (event == null)
            return;

        switch (event.code) {
            case BleDevScanEvent.REQUEST_SCAN_DEV:
                // The target name is stored before startScanDev so it is already in place when
                // scanning begins; obj must be a String or the cast throws.
                setAimScanDevName((String) event.obj);
                startScanDev();
                break;
            case BleDevScanEvent.REQUEST_STOP_SCAN_DEV:
                stopScanDev();
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleComDataEvent(BleComDataEvent event) {

        // Each case writes one AT line and posts the matching BACK_*_FAIL event only when the
        // write returns false. Any device reply comes back later through dealRevData, not here.
        // Query, turn-off and mode lines go through sendCommonCmd, the bind lines through
        // sendQRCmd.
        switch (event.code) {
            case BleComDataEvent.REQUEST_QUERY_BIKE:
                if (!sendCommonCmd("AT+1=13\r\n")) {
                    EventBus.getDefault().post(new BleComDataEvent(BleComDataEvent.BACK_QUERY_BIKE_FAIL));
                }
                break;

            case BleComDataEvent.REQUEST_BIND_BAR_CODE:
                // event.obj is joined by string conversion, so a null obj is sent as the text
                // "null".
                if (!sendQRCmd("AT+2=1," + event.obj + "\r\n")) {

                    EventBus.getDefault().post(new BleComDataEvent(BleComDataEvent.BACK_BIND_BAR_CODE_FAIL));
                }
                break;

            case BleComDataEvent.REQUEST_BIND_QR_CODE:
                if (!sendQRCmd("AT+2=2," + event.obj + "\r\n")) {

                    EventBus.getDefault().post(new BleComDataEvent(BleComDataEvent.BACK_BIND_QR_CODE_FAIL));
                }
                break;

            case BleComDataEvent.REQUEST_ASK_BIND_INFO:
                if (!sendQRCmd("AT+2=3\r\n")) {

                    EventBus.getDefault().post(new BleComDataEvent(BleComDataEvent.BACK_ASK_BIND_QR_CODE_FAIL));
                }
                break;
            case BleComDataEvent.REQUEST_TURN_OFF:
                if (!sendCommonCmd("AT+1=12,0\r\n")) {
                    EventBus.getDefault().post(new BleComDataEvent(BleComDataEvent.BACK_TURN_OFF_FAIL));
                }
                break;
            case BleComDataEvent.REQUEST_CHANGE_MODE:
                if (!sendCommonCmd("AT+1=31," + event.obj + "\r\n")) {

                    EventBus.getDefault().post(new BleComDataEvent(BleComDataEvent.BACK_CHANGE_MODE_FAIL));
                }
                break;

            case BleComDataEvent.REQUEST_CHANGE_MODE_TEST:
                // The %s slot takes event.obj's string form; the rest of the line is fixed and,
                // unlike packCmdStr output, carries no sequence number.
                if (!sendCommonCmd(String.format("AT+GTXWM=%s,3,01,01,,,,FFFF$\r\n", event.obj))){
                    EventBus.getDefault().post(new BleComDataEvent(BleComDataEvent.BACK_CHANGE_MODE_TEST_FAIL));
                }
                break;
            case BleComDataEvent.REQUEST_QUERY_ICC_ID:
                if (!sendCommonCmd("AT+BKDQA=99,0218$\r\n")){
                    EventBus.getDefault().post(new BleComDataEvent(BleComDataEvent.BACK_QUERY_ICC_ID_FAIL));
                }
                break;
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdSendEvent(CmdSendEvent event) {
        if (event == null)
            return;
        // A cmd outside 1 to 15 gives null, so a false CmdResultEvent is posted without writing
        // anything or using up a sequence number.
        String str = packCmdStr(event.cmd);
        if (str != null) {
            // The true/false in CmdResultEvent reports only whether the write was accepted; the
            // device's reply is parsed separately by dealAckData and posted as CmdRevEvent.
            if (sendCmdStr(upgradeChannel, str))
                EventBus.getDefault().post(new CmdResultEvent(event.cmd, true));
            else
                EventBus.getDefault().post(new CmdResultEvent(event.cmd, false));
        } else {
            EventBus.getDefault().post(new CmdResultEvent(event.cmd, false));
        }
    }

    /**
     * The counter is post-incremented, so CMD_NO always holds the next number to use. For example,
     * CMD_NO = 65535 sends 65535; the next call sees 65536, sends 0 and leaves 1, which keeps
     * every value within 2 bytes.
     */
    private String getCmdNo() {
        // CMD_NO is a static counter shared by every numbered command here, including the URD
        // upgrade request, so each of these calls uses up one number.
        int no = CmdFlag.CMD_NO++;
        if (no > 65535) {
            CmdFlag.CMD_NO = 1;
            no = 0;
        }
        // The number becomes two big-endian bytes and then text; RevResult.setCmdNo reads a
        // reply's number back with the paired strToBytes and bytesToIntByBig calls.
        byte[] bytes = ByteUtils.longToBytesByBig(no, 2);
        return ByteUtils.bytesToStringByBig(bytes);
    }

    private String getHeadInput() {
        // "AT+OK" heads outgoing commands, and the matching "OK" from getHeadConfig is stripped
        // from replies after "+ACK:" or "+RESP:".
        return isHead ? "AT+OK" : "AT+BK";
    }

    private String getHeadConfig() {
        return isHead ? "OK" : "BK";
    }

    /**
     * Each case reads the static config at call time and appends the sequence number last.
     * getCmdNo runs only inside a matched case, so an unknown cmd does not move the counter.
     * Example: cmd 3 with CMD_NO at 5 gives "AT+OKTET=1," plus the text of number 5 plus "$\r\n",
     * and leaves CMD_NO at 6.
     */
    private String packCmdStr(int cmd) {
        String str = null;
        switch (cmd) {
            case 1:
                str = getHeadInput() + "CON=" + BLEConfig.SN + "," + BLEConfig.SPACE + "," +
                        BLEConfig.DELAY + "," + BLEConfig.MIN_SPACE + "," + BLEConfig.MAX_SPACE + "," +
                        BLEConfig.PWD + ",," + getCmdNo();
                break;
            case 2:
                str = getHeadInput() + "CAP=" + CarConfig.SN + "," + CarConfig.typeName + "," + getCmdNo();
                break;
            case 3:
                str = getHeadInput() + "TET=1," + getCmdNo();
                break;
            case 4:
                str = getHeadInput() + "XWM=" + CarConfig.PWD + "," + BLEConfig.mode + "," + getCmdNo();
                break;
            case 5:
                str = getHeadInput() + "LOC=" + BLEConfig.PWD + "," + getCmdNo();
                break;
            case 6:
                // One flag drives all five lock positions: allLock 0 sends five zeros, any other
                // value sends five ones, matching the five lock fields that dealAckData reads from
                // an SCT reply.
                String lock = (CarConfig.allLock == 0) ? "0,0,0,0,0" : "1,1,1,1,1";
                str = getHeadInput() + "SCT=" + BLEConfig.PWD + "," + lock + "," + getCmdNo();
                break;
            case 7:
                str = getHeadInput() + "ECP=" + BLEConfig.PWD + "," + CarConfig.MAX_SPEED + "," + CarConfig.ADD_MODE + "," +
                        YBConfig.YB_SHOW_MODE + "," + CarConfig.SPACE + "," + CarConfig.WAIT_TIME + "," + getCmdNo();
                break;
            case 8:
                String s = CarConfig.isOpen ? "1" : "0";
                // The second field is always "0"; only the third follows CarConfig.isOpen.
                str = getHeadInput() + "LED=" + BLEConfig.PWD + "," + "0," + s + "," + getCmdNo();
                break;
            case 9:
                str = getHeadInput() + "PWD=" + BLEConfig.PWD + "," + BLEConfig.NEW_PWD + "," + CarConfig.SN + "," + getCmdNo();
                break;
            case 10:
                str = getHeadInput() + "ALC=" + BLEConfig.PWD + "," + getCmdNo();
                break;
            case 11:
                str = getHeadInput() + "NAM=" + BLEConfig.PWD + "," + BLEConfig.NAME_NEW + "," + getCmdNo();
                break;
            case 12:
                str = getHeadInput() + "DSX=" + BLEConfig.PWD + "," + CarConfig.carCruise + "," + getCmdNo();
                break;
            case 13:
                str = getHeadInput() + "SCM=" + BLEConfig.PWD + "," + CarConfig.carLockMode + "," + getCmdNo();
                break;
            case 14:
                str = getHeadInput() + "SUM=" + BLEConfig.PWD + "," + CarConfig.carOpenMode + "," + getCmdNo();
                break;
            case 15:
                str = getHeadInput() + "ONF=" + BLEConfig.PWD + "," + CarConfig.carSwitchMode + "," + getCmdNo();
                break;
        }
        // Only built commands get the "$\r\n" terminator; a null passes through so onCmdSendEvent
        // can report failure.
        if (str != null) {
            return str + "$\r\n";
        } else {
            return str;
        }
    }

    private boolean sendCommonCmd(String str) {
        // Fixed AT lines go to the same characteristic UUID as upgradeChannel.
        return sendCmdStr("00002c01-0000-1000-8000-00805f9b34fb", str);
    }

    private boolean sendQRCmd(String str) {
        // Bind-code commands use a separate characteristic UUID, and the channel is logged on each
        // send.
        String channel = "00002c02-0000-1000-8000-00805f9b34fb";
        LogUtils.i(TAG, "channel:" + channel);
        return sendCmdStr(channel, str);
    }

    private boolean sendCmdStr(String channel, String str) {
        // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII text
        // in a bar code or name is sent as multi-byte UTF-8.
        return sendSCmd(channel, str.getBytes());
    }

    /**
     * Same UUID as sendCommonCmd; numbered commands, the URD request and every upgrade packet are
     * written here. Field initializers run at construction, so its place mid-class has no effect.
     */
    private String upgradeChannel = "00002c01-0000-1000-8000-00805f9b34fb";
    @Override
    protected void dealRevData(String channel, String data) {
        // Every "\r\n" is stripped once here, so the later replace calls for it in the parsers
        // find nothing on this path.
        data = data.replace("\r\n", "");
        // equals is case-sensitive; these lowercased UUID strings match only a channel string that
        // is also lowercase.
        if (channel.equals("00002c01-0000-1000-8000-00805f9b34fb".toLowerCase())) {
            if (data.startsWith("+ACK")) {
                int ret = dealAckData(data);
                // Only code 3, an unknown keyword, is treated as an upgrade reply. Every other
                // code, failures included, posts CmdRevEvent, so subscribers must check
                // revResult.result rather than assume success.
                if(ret == 3){   //升级
                    dealUpgrade(data);
                }else {
                    EventBus.getDefault().post(new CmdRevEvent(data, revResult));
                }
            } else {
                // The return code of dealReportData is ignored; the report event is posted even
                // when parsing stopped with an error.
                dealReportData(data);
                EventBus.getDefault().post(new CmdReportEvent(data, revResult));
            }
        } else if (channel.equals("00002c03-0000-1000-8000-00805f9b34fb".toLowerCase())) {
            logi("收到广播数据：" + data);
            // This channel is handled like non-ack traffic on the main channel, but every message
            // is logged first.
            dealReportData(data);
            EventBus.getDefault().post(new CmdReportEvent(data, revResult));
        } else if (channel.equals("00002c04-0000-1000-8000-00805f9b34fb".toLowerCase())) {
            if (data.startsWith("+ACK")) {
                // On this channel only "+ACK" text is read, and only as an upgrade reply; anything
                // else is dropped without a log.
                dealUpgrade(data);
            }
        } else if (channel.equals("00002C10-0000-1000-8000-00805f9b34fb".toLowerCase())) {
            // 该通道的数据不处理
        } else {
            logi("收到其他数据：" + data + " channel:" + channel);

        }
    }

    /**
     * CmdFlag.CMD_NO holds the next number getCmdNo will hand out, not the last one sent, so this
     * compares the reply's number with that upcoming value.
     */
    private boolean checkCmdNo(int no) {
        return (CmdFlag.CMD_NO == no);
    }
    /**
     * result starts as ERR and is set to SUCCESS only at the end of a fully passed ack, so every
     * early return leaves ERR. cmd stays 0 unless a keyword case sets it.
     */
    public class RevResult {
        public static final int SUCCESS = 0;
        public static final int ERR = 1;
        public int result = ERR;
        public int cmd;
        public String errMsg = null;
        public Object object;

        /**
         * Converts the reply's number field back to an int using two big-endian bytes, the same
         * width getCmdNo writes.
         */
        public void setCmdNo(String str) {
            this.cmdNo = ByteUtils.bytesToIntByBig(ByteUtils.strToBytes(str), 2);
        }

        public int cmdNo;
    }
    /**
     * Return codes: 0 success, 1 no '=', 2 wrong field count, 3 unknown keyword (handled as an
     * upgrade reply), 4 bad or mismatched value, 5 failed sequence check. revResult.result is set
     * to SUCCESS only on 0. A refusal ("0" in the key or result field) keeps its cmd and cmdNo, so
     * the screen waiting on that reply shows errMsg.
     */
    private int dealAckData(String data) { // 接收应答数据

        // replace removes the header and every "$" anywhere in the text, not only at the ends.
        String header = "+ACK:" + getHeadConfig();
        data = data.replace(header, "").replace("\r\n", "").replace("$", "");

        // Only ds[0] and ds[1] are used, so any value text after a second '=' is dropped.
        String[] ds = data.split("=");
        if (ds.length < 2)
            return 1;

        String keyword = ds[0];
        // String.split drops trailing empty strings, so a reply ending in commas yields fewer
        // fields and fails the exact length checks below.
        String[] strs = ds[1].split(",");

        // A new result is made for each ack that has a keyword, so no errMsg or cmd carries over
        // from the previous reply.
        revResult = new RevResult();

        switch (keyword) {
            case "CON":
                // The reply echoes the SN just sent; it must match BLEConfig.SN exactly, and cmd
                // and cmdNo are set only after all checks pass.
                if (strs.length != 2) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                if (!strs[0].equals(BLEConfig.SN)) {
                    revResult.errMsg = "SN不对";
                    return 4;
                }
                revResult.setCmdNo(strs[1]);
                revResult.cmd = 1;
                break;
            case "CAP":
                if (strs.length != 3) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                // Both the SN and the type name must match what command 2 sent from CarConfig.
                if (!strs[0].equals(CarConfig.SN)) {
                    revResult.errMsg = "SN不对";
                    return 4;
                }
                if (!strs[1].equals(CarConfig.typeName)) {
                    revResult.errMsg = "车型名称不对";
                    return 4;
                }
                revResult.setCmdNo(strs[2]);
                revResult.cmd = 2;
                break;
            case "TET":
                if (strs.length != 2) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                // "0" in the first field is a refusal; here cmd and cmdNo are assigned only after
                // this check, so a refusal leaves cmd at 0 and cmdNo unset.
                if (strs[0].equals("0")) {
                    revResult.errMsg = "应答失败";
                    return 4;
                }
                revResult.setCmdNo(strs[1]);
                revResult.cmd = 3;
                break;
            case "XWM":
                if (strs.length != 3) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                if (strs[0].equals("0")) {
                    revResult.errMsg = "密码错误";
                    return 4;
                }
                int xwm;
                try {
                    // A non-numeric mode fails with code 4; a numeric one must equal
                    // BLEConfig.mode, the value command 4 sent.
                    xwm = Integer.parseInt(strs[1]);
                } catch (NumberFormatException e) {
                    revResult.errMsg = "蓝牙模式参数错误";
                    return 4;
                }
                if (xwm != BLEConfig.mode) {
                    revResult.errMsg = "模式不对";
                    return 4;
                }
                revResult.setCmdNo(strs[2]);
                revResult.cmd = 4;
                break;
            case "LOC":
                if (strs.length != 2) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                if (strs[0].equals("0")) {
                    revResult.errMsg = "密码错误";
                    return 4;
                }
                revResult.setCmdNo(strs[1]);
                revResult.cmd = 5;
                break;
            case "SCT":
                // At least seven fields: a result flag, five lock values and the number at index
                // 6; any extra fields are ignored.
                if (strs.length < 7) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                if (strs[0].equals("0")) {
                    revResult.errMsg = "密码错误";
                    return 4;
                }
                LockStateInfo entity = new LockStateInfo();
                try {
                    entity.vehicleLock = Integer.parseInt(strs[1]);
                    entity.batteryLock = Integer.parseInt(strs[2]);
                    entity.straightLock = Integer.parseInt(strs[3]);
                    entity.basketLock = Integer.parseInt(strs[4]);
                    entity.spareLock = Integer.parseInt(strs[5]);
                    // CarRunState.lock is written last, after all five lock fields parse, so a bad
                    // field leaves the shared lock state unchanged and the partly filled entity is
                    // never posted.
                    CarRunState.lock = Integer.parseInt(strs[1]);
                } catch (NumberFormatException e) {
                    revResult.errMsg = "解析参数错误";
                    return 4;
                }
                // The lock info is posted before the sequence check, so subscribers get it even
                // when this ack ends with code 5.
                EventBus.getDefault().post(entity);
                revResult.setCmdNo(strs[6]);
                revResult.cmd = 6;
                break;
            case "ECP":
                if (strs.length != 3) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                // Here cmd and cmdNo are set before the refusal checks, so a failed configuration
                // still names command 7 and its number.
                revResult.setCmdNo(strs[2]);
                revResult.cmd = 7;
                if (strs[0].equals("0")) {
                    revResult.errMsg = "密码错误";
                    return 4;
                }
                if (strs[1].equals("0")) {
                    revResult.errMsg = "骑行参数配置失败";
                    return 4;
                }
                break;
            case "LED":
                if (strs.length != 3) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                revResult.setCmdNo(strs[2]);
                revResult.cmd = 8;
                if (strs[0].equals("0")) {
                    revResult.errMsg = "密码错误";
                    return 4;
                }
                if (strs[1].equals("0")) {
                    revResult.errMsg = "LED配置失败";
                    return 4;
                }
                break;
            case "PWD":
                if (strs.length != 3) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                revResult.setCmdNo(strs[2]);
                revResult.cmd = 9;
                if (strs[0].equals("0")) {
                    revResult.errMsg = "密码错误";
                    return 4;
                }
                if (strs[1].equals("0")) {
                    revResult.errMsg = "密码修改失败";
                    return 4;
                }
                break;
            case "ALC":
                // Exactly 27 fields: CON tag plus SN, four intervals and two skipped fields is 8;
                // CAP is 3; XWM is 2; ECP is 6; VER is 7. That totals 26, with the number at index
                // 26. The loop stops at index 26, so that last field is never read as a tag.
                if (strs.length != 27) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                int i = 0;
                // Sections are matched by their tag in any order, and each writes straight into
                // the static config. A parse failure midway leaves the sections already read
                // applied.
                while (i < strs.length - 1) {
                    if (strs[i].equals("CON")) {
                        i++;
                        BLEConfig.SN = strs[i++];
                        try {
                            BLEConfig.SPACE = Integer.parseInt(strs[i++]);
                        } catch (NumberFormatException e) {
                            revResult.errMsg = "广播间隔参数错误";
                            return 4;
                        }
                        try {
                            BLEConfig.DELAY = Integer.parseInt(strs[i++]);
                        } catch (NumberFormatException e) {
                            revResult.errMsg = "广播持续时间参数错误";
                            return 4;
                        }
                        try {
                            BLEConfig.MIN_SPACE = Integer.parseInt(strs[i++]);
                        } catch (NumberFormatException e) {
                            revResult.errMsg = "最小连接间隔参数错误";
                            return 4;
                        }
                        try {
                            BLEConfig.MAX_SPACE = Integer.parseInt(strs[i++]);
                        } catch (NumberFormatException e) {
                            revResult.errMsg = "最大连接间隔参数错误";
                            return 4;
                        }
                        // 跳过其后的两个字段
                        i += 2;
                    } else if (strs[i].equals("CAP")) {
                        i++;
                        CarConfig.SN = strs[i++];
                        CarConfig.typeName = strs[i++];
                    } else if (strs[i].equals("XWM")) {
                        i++;
                        try {
                            BLEConfig.mode = Integer.parseInt(strs[i++]);
                        } catch (NumberFormatException e) {
                            revResult.errMsg = "蓝牙模式参数错误";
                            return 4;
                        }
                    } else if (strs[i].equals("ECP")) {
                        i++;
                        try {
                            CarConfig.MAX_SPEED = Integer.parseInt(strs[i++]);
                        } catch (NumberFormatException e) {
                            revResult.errMsg = "最高速度参数错误";
                            return 4;
                        }
                        try {
                            CarConfig.ADD_MODE = Integer.parseInt(strs[i++]);
                        } catch (NumberFormatException e) {
                            revResult.errMsg = "加速模式参数错误";
                            return 4;
                        }
                        try {
                            YBConfig.YB_SHOW_MODE = Integer.parseInt(strs[i++]);
                        } catch (NumberFormatException e) {
                            revResult.errMsg = "仪表显示单位参数错误";
                            return 4;
                        }
                        try {
                            CarConfig.SPACE = Integer.parseInt(strs[i++]);
                        } catch (NumberFormatException e) {
                            revResult.errMsg = "车辆信息上报间参数错误";
                            return 4;
                        }
                        try {
                            CarConfig.WAIT_TIME = Integer.parseInt(strs[i++]);
                        } catch (NumberFormatException e) {
                            revResult.errMsg = "待机关机时间参数错误";
                            return 4;
                        }
                    } else if (strs[i].equals("VER")) {
                        i++;
                        YBConfig.softVersion = strs[i++];
                        YBConfig.wareVersion = strs[i++];
                        CarConfig.controlSV = strs[i++];
                        CarConfig.controlWV = strs[i++];
                        CarConfig.bmsSV = strs[i++];
                        CarConfig.bmsWV = strs[i++];
                    } else {
                        revResult.errMsg = "解析参数错误";
                        return 4;
                    }
                }
                // After a complete walk the number is always at index 26, whatever order the
                // sections came in.
                revResult.setCmdNo(strs[26]);
                revResult.cmd = 10;
                break;
            case "NAM":
                if (strs.length != 3) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                revResult.setCmdNo(strs[2]);
                revResult.cmd = 11;
                if (strs[0].equals("0")) {
                    revResult.errMsg = "密码错误";
                    return 4;
                }
                if (strs[1].equals("0")) {
                    revResult.errMsg = "修改蓝牙名称失败";
                    return 4;
                }
                break;
            case "DSX":
                if (strs.length != 3) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                revResult.setCmdNo(strs[2]);
                revResult.cmd = 12;
                if (strs[0].equals("0")) {
                    revResult.errMsg = "密码错误";
                    return 4;
                }
                if (strs[1].equals("0")) {
                    revResult.errMsg = "模式错误";
                    return 4;
                }
                break;
            case "SCM":
                if (strs.length != 3) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                revResult.setCmdNo(strs[2]);
                revResult.cmd = 13;
                if (strs[0].equals("0")) {
                    revResult.errMsg = "密码错误";
                    return 4;
                }
                if (strs[1].equals("0")) {
                    revResult.errMsg = "模式错误";
                    return 4;
                }
                break;
            case "SUM":
                if (strs.length != 3) {
                    revResult.errMsg = "收到指令长度不对";
                    return 2;
                }
                revResult.setCmdNo(strs[2]);
                revResult.cmd = 14;
                if (strs[0].equals("0")) {
                    revResult.errMsg = "密码错误";
                    return 4;
                }
                if (strs[1].equals("0")) {
                    revResult.errMsg = "模式错误";
                    return 4;
                }
                break;
            // Any unknown keyword, such as an upgrade reply, returns 3 with revResult still ERR,
            // cmd 0 and no errMsg, and dealRevData passes the text to dealUpgrade.
            default:  //UPDATA

                return 3;
        }
        // Reached only by replies that passed every field check; cases that return early never get
        // here.
        if (checkCmdNo(revResult.cmdNo)) {
            revResult.errMsg = "应答指令不对";
            return 5;
        }

        revResult.result = RevResult.SUCCESS;
        return 0;
    }

    /**
     * Parses "+RESP:OK" reports into the static state. Unlike dealAckData it never sets result to
     * SUCCESS, so CmdReportEvent always carries ERR and subscribers read the updated static fields
     * instead. Keywords other than INF and ECO return 0 and change nothing.
     */
    private int dealReportData(String data) {     //解析上报数据

        String header = "+RESP:" + getHeadConfig();
        data = data.replace(header, "").replace("\r\n", "").replace("$", "");

        String[] ds = data.split("=");
        if (ds.length < 2)
            return 1;

        String keyword = ds[0];
        String[] strs = ds[1].split(",");

        revResult = new RevResult();

        switch (keyword) {
            case "INF":
                // With 30 fields the ECU section carries a motor pattern: ECU tag plus 8 is 9, BMS
                // tag plus 11 plus cycleIndex is 13, Meter tag plus 7 is 8, totalling 30.
                boolean hasMotorPattern = false;
                if (strs.length == 30) {
                    hasMotorPattern = true;
                }

                int i = 0;
                try {
                    // Any exception while reading, whether a bad number or a field past the end,
                    // is caught and reported with the index i it had reached; values parsed before
                    // that stay written.
                    for (; i < strs.length; ) {
                        if (strs[i].equals("ECU")) {
                            i++;
                            CarRunState.lock = Integer.parseInt(strs[i++]);
                            // Raw integers are scaled into floats: a speed field of "123" becomes
                            // 12.3, and a current-mileage field of "250" becomes 2.5.
                            CarRunState.speed = Float.parseFloat(strs[i++]) * 0.1f;
                            CarRunState.curMileage = Float.parseFloat(strs[i++]) * 0.01f;
                            CarRunState.surplusMileage = Float.parseFloat(strs[i++]) * 0.1f;
                            CarRunState.totalMileage = Float.parseFloat(strs[i++]) * 0.1f;
                            CarRunState.rideTime = Integer.parseInt(strs[i++]);
                            CarRunState.lightingCar = Integer.parseInt(strs[i++]);
                            if (hasMotorPattern)
                                CarRunState.motorPattern = Integer.parseInt(strs[i++]);
                        } else if (strs[i].equals("BMS")) {
                            i++;
                            CarRunState.chargeMos = Integer.parseInt(strs[i++]);
                            CarRunState.dischargeMos = Integer.parseInt(strs[i++]);
                            CarRunState.power = Integer.parseInt(strs[i++]);
                            CarRunState.soh = Integer.parseInt(strs[i++]);
                            CarRunState.eleCoreHigh = Integer.parseInt(strs[i++]);
                            CarRunState.eleCoreLow = Integer.parseInt(strs[i++]);
                            CarRunState.mosTemp = Integer.parseInt(strs[i++]);
                            CarRunState.otherTemp = Integer.parseInt(strs[i++]);
                            CarRunState.current = Integer.parseInt(strs[i++]);
                            CarRunState.voltage = Integer.parseInt(strs[i++]);
                            CarRunState.chargeFlag = Integer.parseInt(strs[i++]);
                            // Whether cycleIndex is read depends on the whole report's field count
                            // being above 23, not on the BMS section itself.
                            if (strs.length > 23)
                                CarRunState.cycleIndex = Integer.parseInt(strs[i++]);

                        } else if (strs[i].equals("Meter")) {
                            i++;


                            CarRunState.accelerateAD = Integer.parseInt(strs[i++]);
                            CarRunState.brakeADLeft = Integer.parseInt(strs[i++]);
                            CarRunState.brakeADRight = Integer.parseInt(strs[i++]);
                            // These three settings are also what commands 12 to 14 send, so each
                            // report refreshes the values those commands use next.
                            CarConfig.carCruise = Integer.parseInt(strs[i++]);
                            CarConfig.carLockMode = Integer.parseInt(strs[i++]);
                            CarConfig.carOpenMode = Integer.parseInt(strs[i++]);
                            // A final Meter field of 1 sends command 15 right away on the same
                            // thread, using up a sequence number and posting a CmdResultEvent.
                            if (Integer.parseInt(strs[i++]) == 1) {
                                onCmdSendEvent(new CmdSendEvent(15));
                            }

                        } else {
                            revResult.errMsg = "解析参数错误";
                            return 4;
                        }
                    }
                } catch (Exception e) {
                    revResult.errMsg = "其中某一个参数配置错误：" + i;
                    return 4;
                }
                break;
            case "ECO":
                // The first field is stored in errCode without further action; BleErrorStaus is
                // posted only when the second field is anything other than "0".
                if (strs.length != 2) {
                    revResult.errMsg = "车辆错误码长度错误";
                    return 2;
                }
                CarConfig.errCode = strs[0];
                CarConfig.ybCode = strs[1];
                if (!"0".equals(strs[1])) {
                    EventBus.getDefault().post(new BleErrorStaus());
                }
                break;
        }
        return 0;
    }


    /**
     * Non-null only from startUpgrade until stopUpgrade runs while isUpgrade is true; the send and
     * progress helpers do nothing without it.
     */
    private UpgradeFrame upgradeFrame;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void upgradeActionEvent(UpgradeActionEvent event) {
        if (event == null)
            return;
        // Action 0 starts and any other action stops. Types 0 to 2 call the same method in each
        // branch, and only startUpgrade uses the type. Stop ends whichever upgrade is running,
        // whatever its type.
        if (event.action == 0) {
            if (event.type == 0) {

                startUpgrade(event.type, event.path);

            } else if (event.type == 2) {

                startUpgrade(event.type, event.path);
            } else if (event.type == 1) {

                startUpgrade(event.type, event.path);
            } else {
                logi("非法指令");
            }
        } else {        //STOP
            if (event.type == 0) {

                stopUpgrade();

            } else if (event.type == 2) {
                stopUpgrade();

            } else if (event.type == 1) {
                stopUpgrade();
            } else {
                logi("非法指令");
            }
        }
    }
    /**
     * Guards against a second concurrent upgrade and gates the packet senders; cleared by every
     * path through stopUpgrade.
     */
    private boolean isUpgrade = false;

    /**
     * Handles only the UAS keyword. The flag in the first field picks the next step, and the event
     * posted at the end reports it with an UPDATE, SUCCESS or FAILED code.
     */
    private void dealUpgrade(String data) {
        String header = "+ACK:" + getHeadConfig();
        String message = "";
        data = data.replace(header, "").replace("\r\n", "").replace("$", "");

        int flag = -1;
        int code = UpgradeResultEvent.UPDATE;
        int progress = 0;


        String[] ds = data.split("=");
        if (ds.length < 2)
            return;

        String keyword = ds[0];
        String[] strs = ds[1].split(",");
        switch (keyword) {
            case "UAS":
                try {
                    flag = Integer.parseInt(strs[0]);
                } catch (NumberFormatException e) {
                    flag = -1;
                    e.printStackTrace();
                }
                // Flags 8 and 7 end in success and 6, 4 and 0 in failure, each calling
                // stopUpgrade; 5 and 3 resend the start packet, 2 resends the current packet and 1
                // sends the next one. On end flags progress stays 0.
                switch (flag) {
                    case 8:     // success
                        code = UpgradeResultEvent.SUCCESS;
                        stopUpgrade();
                        message = "程序升级成功";
                        break;
                    case 7:     // no updata
                        code = UpgradeResultEvent.SUCCESS;
                        stopUpgrade();
                        message = "机器正常开机";
                        break;
                    case 6:     // err
                        code = UpgradeResultEvent.FAILED;
                        stopUpgrade();
                        message = "密码错误";
                        break;
                    case 5:     // start
                        sendStartData();
                        progress = getUpgradeProgress();
                        message = "升级准备就绪";
                        break;
                    case 4:     // err
                        code = UpgradeResultEvent.FAILED;
                        stopUpgrade();
                        message = "程序升级失败";
                        break;
                    case 3:
                        sendStartData();
                        progress = getUpgradeProgress();
                        message = "固件丢失，重新发送";
                        break;
                    case 2:     //重发当前
                        sendUpgradeData(false);
                        progress = getUpgradeProgress();
                        message = "重发当前包";
                        break;
                    case 1:     // next
                        // For flag 1 progress is read before getNextData is called.
                        progress = getUpgradeProgress();
                        logi("进度" + progress);
                        sendUpgradeData(true);
                        message = "发送下一个包";
                        break;
                    case 0:     // err
                        stopUpgrade();
                        code = UpgradeResultEvent.FAILED;
                        message = "升级失败，硬件版本号异常";
                        break;
                    default:
                        // An unknown flag, like a parse failure, leaves flag at -1 so no event is
                        // posted.
                        flag = -1;
                }
                break;
        }

        // Intermediate steps also post an event, with code UPDATE and the percent read above.
        if (flag != -1) {
            UpgradeResultEvent event = new UpgradeResultEvent(code, message);
            event.percent = progress;
            EventBus.getDefault().post(event);
        }
    }

    private void startUpgrade(int type, String path) {
        // While an upgrade is running, a new start request is ignored.
        if (upgradeFrame != null && isUpgrade)  //升级一件一件的来
            return;

        // An existing frame is reused as is, so the type and path reach only a newly created
        // UpgradeFrame, while modeCode below always follows the new type.
        if (upgradeFrame == null)
            upgradeFrame = new UpgradeFrame(type, path);

        // A failure reported by the frame stops the upgrade before posting FAILED, so later UAS
        // replies find isUpgrade false and send nothing.
        upgradeFrame.setOnUpgradeListener(new UpgradeFrame.OnUpgradeListener() {
            @Override
            public void failed(String message) {
                stopUpgrade();
                UpgradeResultEvent event = new UpgradeResultEvent(UpgradeResultEvent.FAILED, message);
                EventBus.getDefault().post(event);
            }
        });

        upgradeFrame.start();
        String str = null;

        int modeCode;
        // Any type other than 0 or 1 also gives 15, although upgradeActionEvent passes only 0 to
        // 2.
        if (type == 0) {       //将类型 0，1，2 映射为 13，14，15
            modeCode = 13;
        } else if (type == 1) {
            modeCode = 14;
        } else {
            modeCode = 15;
        }
        // The URD request carries the password, the mode code and a sequence number taken from the
        // shared counter.
        str = getHeadInput() + "URD=" + BLEConfig.PWD + "," + modeCode + "," + getCmdNo() + "$\r\n";

        // Set before the write so that, if it fails, stopUpgrade sees an active upgrade and
        // actually stops and drops the frame.
        isUpgrade = true;

        if (!sendCmdStr(upgradeChannel, str)) {
            stopUpgrade();
            EventBus.getDefault().post(new UpgradeResultEvent(UpgradeResultEvent.FAILED, "数据发送失败"));
        }
    }

    /**
     * Sends the opening packet in reply to flags 5 and 3. A failed write posts FAILED but leaves
     * the upgrade active; an IOException only prints and logs, posting nothing.
     */
    private void sendStartData() {
        if (upgradeFrame == null || !isUpgrade) {
            LogUtils.w(TAG, "发送失败");
            return;
        }

        byte[] data = null;
        try {
            data = upgradeFrame.getStartData();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (data != null) {
            if (!sendSCmd(upgradeChannel, data)) {
                EventBus.getDefault().post(new UpgradeResultEvent(UpgradeResultEvent.FAILED, "数据发送失败"));
            }
        } else {
            LogUtils.w(TAG, "数据位空");
        }
    }

    /**
     * Flag 1 advances to the next packet and flag 2 resends the current one. The write result is
     * not checked, so a failed write here posts no event.
     */
    private void sendUpgradeData(boolean next) {
        if (upgradeFrame == null || !isUpgrade) {
            LogUtils.w(TAG, "发送失败");
            return;
        }

        byte[] data = null;
        if (next) {
            try {
                data = upgradeFrame.getNextData();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                data = upgradeFrame.getNowData();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (data != null) {
            sendSCmd(upgradeChannel, data);
        } else {
            LogUtils.w(TAG, "数据位空");
        }
    }

    /**
     * Returns 0 when no upgrade is active, so flag replies that arrive after a stop report zero
     * percent.
     */
    private int getUpgradeProgress() {
        if (upgradeFrame == null || !isUpgrade)
            return 0;

        return upgradeFrame.getPercent();
    }

    private void stopUpgrade() {
        // The frame is stopped and dropped only while isUpgrade is true; a second call finds it
        // already null and just clears the flag again.
        if (upgradeFrame != null && isUpgrade) {
            upgradeFrame.stop();
            upgradeFrame = null;
        }

        isUpgrade = false;
    }
}
