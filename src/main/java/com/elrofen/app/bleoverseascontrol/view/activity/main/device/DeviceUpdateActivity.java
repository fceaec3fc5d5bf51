/*
 * Runs a firmware upgrade screen in two modes picked by the "type" extra: "0" updates over
 * Bluetooth DFU, and any other value updates the controller. initData starts the file download
 * through the shared LoadManager, and onLoadChangeEvent follows download events for the matching
 * url and starts the chosen upgrade at code 6. The Bluetooth path sends command 6, waits in
 * onConnEvent for its reply, then launches DfuService, whose callbacks drive the UI. The
 * controller path posts an UpgradeActionEvent and follows UpgradeResultEvent progress. Both paths
 * open UpdataSuccessfulActivity on success and close this screen.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.main.device;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.FileManager;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdRevEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdSendEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.UpgradeActionEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.UpgradeResultEvent;
import com.elrofen.app.bleoverseascontrol.data.BindData;
import com.elrofen.app.bleoverseascontrol.data.CarConfig;
import com.elrofen.app.bleoverseascontrol.data.CarRunState;
import com.elrofen.app.bleoverseascontrol.data.CmdFlag;
import com.elrofen.app.bleoverseascontrol.policy.load.LoadManager;
import com.elrofen.app.bleoverseascontrol.policy.load.event.OnLoadEvent;
import com.elrofen.app.bleoverseascontrol.service.DfuService;
import com.elrofen.baseapp.utils.ToastUtil;
import com.elrofen.baseapp.view.activity.BaseActivity;
import com.elrofen.downloadlib.bean.FileInfo;

import java.io.File;
import java.util.Locale;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 固件升级页面：下载升级文件后，进行蓝牙(DFU)升级或控制器升级
 */
public class DeviceUpdateActivity extends BaseActivity {

    private static final String TAG = "DeviceUpdateActivity";
    private TextView tv_update_show;

    private ImageView iv_successful_icon;
    private TextView tv_title;
    private TextView tv_load_progress;

    /**
     * Holds the Bluetooth download; it starts with only the url so events can be matched, then is
     * replaced by the event's FileInfo so its localPath reaches startUpgrade.
     */
    private FileInfo fileInfoBule;

    /**
     * Controller counterpart of fileInfoBule; its localPath is what the controller upgrade event
     * and the back button's event pass on.
     */
    private FileInfo fileInfoHard;

    private LoadManager loadManager;

    private ImageView imageView4;
    private ImageView iv_back;
    /**
     * Set once in initData from the type extra; every later branch uses it to pick which FileInfo
     * and which upgrade path applies.
     */
    private boolean isUpdateHardware = false;
    /**
     * Non-null only between startUpgrade launching DfuService and stopDfu; stopDfu uses it to
     * decide whether there is a service to stop.
     */
    private DfuServiceInitiator dfuServiceInitiator;


    @Override
    protected void findView() {
        tv_update_show = findViewById(R.id.tv_update_show);
        tv_title = findViewById(R.id.tv_title);
        tv_load_progress = findViewById(R.id.tv_load_progress);
        iv_successful_icon = findViewById(R.id.iv_successful_icon);
        imageView4 = findViewById(R.id.imageView4);
        iv_back = findViewById(R.id.iv_back);
    }

    @Override
    protected int getResId() {
        return R.layout.activity_device_update;
    }

    @Override
    protected void initData() {
        String type = getIntent().getStringExtra("type");
        // Only the url is copied into the mode's own FileInfo, since download events are matched
        // by url; this relies on findView having run first because tv_title is written here.
        FileInfo fileInfo = getIntent().getParcelableExtra("fileinfo");

        if (type.equals("0")) {//蓝牙更新
            isUpdateHardware = false;
            fileInfoBule = new FileInfo();
            fileInfoBule.url = fileInfo.url;
            tv_title.setText(R.string.ble_update);
        } else {//控制器更新
            isUpdateHardware = true;
            fileInfoHard = new FileInfo();
            fileInfoHard.url = fileInfo.url;
            tv_title.setText(R.string.control_update);
        }

        if (loadManager == null) {
            loadManager = LoadManager.getInstance();
        }
        // The download runs in the shared LoadManager; its state comes back only through
        // OnLoadEvent posts handled in onLoadChangeEvent.
        loadManager.startLoad(fileInfo);
    }

    @Override
    protected void initView() {
        // The isRegistered check keeps EventBus from rejecting a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving cancels the active path: the controller path posts an UpgradeActionEvent
                // whose second argument is 1, where the start at code 6 posts 0, and the Bluetooth
                // path stops DfuService.
                if (isUpdateHardware) {
                    EventBus.getDefault().post(new UpgradeActionEvent(0, 1, fileInfoHard.localPath));
                } else {
                    stopDfu(); //退出dfu
                }
                finish();
            }
        });


    }

    /**
     * Runs on the main thread because every branch writes to views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadChangeEvent(OnLoadEvent loadEvent) {
        if (loadEvent == null) {
            return;
        }
        FileInfo fileInfo;
        switch (loadEvent.code) {

            // Code 0 has no break, so after setting the start text it runs the code 2 handling as
            // well.
            case 0:
                tv_update_show.setText(R.string.start_download);//开始下载
            case 2:
                fileInfo = (FileInfo) loadEvent.obj;
                if (!isUpdateHardware) {//蓝牙更新
                    // LoadManager is a shared instance, so events for other downloads are ignored
                    // unless their url equals this screen's file.
                    if (fileInfo.url.equals(fileInfoBule.url)) {
                        fileInfoBule = fileInfo;
                        // getPercent() is divided by 10 for display, so the value is treated as
                        // tenths of a percent, e.g. 537 for 53.7 percent.
                        tv_load_progress.setText(fileInfoBule.getPercent() / 10 + "%");
                        tv_update_show.setText(R.string.upgrade_download);//蓝牙升级下载
                    }
                } else {
                    if (fileInfo.url.equals(fileInfoHard.url)) {
                        fileInfoHard = fileInfo;
                        tv_load_progress.setText(fileInfoHard.getPercent() / 10 + "%");
                        tv_update_show.setText(R.string.control_download);//控制器升级下载
                    }
                }
                break;
            // Codes 1 and 5 only show a download failure toast; no upgrade starts and the screen
            // stays open.
            case 1:
            case 5:
                ToastUtil.showShort(this, getString(R.string.download_fail));
                break;
            case 3:
                fileInfo = (FileInfo) loadEvent.obj;
                if (!isUpdateHardware) {//蓝牙更新
                    if (fileInfo.url.equals(fileInfoBule.url)) {
                        fileInfoBule = fileInfo;
                        // Locale.US keeps the decimal point a dot whatever the device locale, so
                        // 537 shows as "53.7%".
                        tv_load_progress.setText(String.format(Locale.US, "%.1f%%", fileInfoBule.getPercent() / 10f));
                        tv_update_show.setText(R.string.upgrade_download);//蓝牙升级下载
                    }
                } else {
                    if (fileInfo.url.equals(fileInfoHard.url)) {
                        fileInfoHard = fileInfo;
                        tv_load_progress.setText(fileInfoHard.getPercent() / 10 + "%");
                        tv_update_show.setText(R.string.control_download);//控制器升级下载
                    }
                }
                break;
            // Code 6 is where the downloaded file is handed to an upgrade, so the event's FileInfo
            // must carry localPath by then.
            case 6:
                fileInfo = (FileInfo) loadEvent.obj;
                if (!isUpdateHardware) {
                    if (fileInfo.url.equals(fileInfoBule.url)) {
                        fileInfoBule = fileInfo;
                        tv_load_progress.setText(String.format(Locale.US, "%.1f%%", fileInfoBule.getPercent() / 10f));
                        tv_update_show.setText(R.string.ble_start_upgrade);
                        // updateBle only asks the device to enter DFU mode; the transfer starts
                        // later from onConnEvent, which reads the path from the fileInfoBule
                        // stored just above.
                        updateBle(fileInfo.localPath);//开始蓝牙升级
                    }
                } else {
                    if (fileInfo.url.equals(fileInfoHard.url)) {
                        fileInfoHard = fileInfo;
                        tv_load_progress.setText(fileInfoHard.getPercent() / 10 + "%");
                        tv_update_show.setText(R.string.control_start_upgrade);//开始硬件升级
                        // The controller upgrade is handed off over EventBus; its progress and
                        // result come back as UpgradeResultEvent in receiveUpdatePercent.
                        EventBus.getDefault().post(new UpgradeActionEvent(0, 0, fileInfoHard.localPath));
                    }
                }
                break;
        }
    }


    /**
     * 蓝牙更新开始
     */
    private void updateBle(String localPath) {
        Log.i(TAG, "updateBle: 开始升级");
        // Without a live connection command 6 is not sent, so the upgrade stops here with a toast
        // and nothing retries it.
        if (!CarRunState.isConnect) {
            ToastUtil.showShort(DeviceUpdateActivity.this, getString(R.string.ble_disconnect_not_upgrade));
            return;
        }
        // allLock is set to 1 before command 6 is posted through CmdSendEvent; onConnEvent picks
        // up the reply.
        CarConfig.allLock = 1;
        EventBus.getDefault().post(new CmdSendEvent(6));//发送进入BlueTooth_DFU 指令

    }

    //开始蓝牙升级
    protected void startUpgrade(String file) {
        // When the upgrade directory is missing it is created and the method returns without
        // starting DFU, so that call ends with no upgrade.
        File directory = new File(FileManager.UPGRADE_DIR);
        if (!directory.exists()) {
            directory.mkdirs();
            return;
        }
        File zipFile = new File(file);
        Log.i(TAG, "startUpgrade: file:" + file);
        if (!zipFile.exists()) {
            ToastUtil.showShort(DeviceUpdateActivity.this, getString(R.string.not_find_file));
            return;
        }
        // Targets the bound device by its address and gives the downloaded zip to the Nordic DFU
        // library; progress flows to mDfuProgressListener, registered in onConnEvent.
        dfuServiceInitiator = new DfuServiceInitiator(BindData.bleDevice.getAddress())
                .setDisableNotification(true)
                .setZip(file);
        Log.i(TAG, "startUpgrade: " + BindData.bleDevice.getAddress());
        dfuServiceInitiator.start(this, DfuService.class);
    }


    /**
     * Returns early when no DFU was started and nulls the initiator after stopping DfuService, so
     * repeated calls from completion, abort, error and the back button stop the service at most
     * once.
     */
    private void stopDfu() {
        if (dfuServiceInitiator == null) return;
        final Intent abortAction = new Intent(this, DfuService.class);
        stopService(abortAction);
        dfuServiceInitiator = null;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnEvent(CmdRevEvent event) {

        // Reacts only to the reply to command 6 whose cmdNo is one below CmdFlag.CMD_NO; the
        // listener is registered before the start so early callbacks reach it.
        if (event.object.cmdNo == CmdFlag.CMD_NO - 1 && event.object.cmd == 6) {
            DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);//注册升级回调
            startUpgrade(fileInfoBule.localPath);
        }
    }


    /**
     * dfu文件传输过程
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        // Connection and start callbacks reset the shown progress to 0% and show the connecting
        // text; onProgressChanged then shows the library's 0 to 100 percent as is.
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.i(TAG, "连接中");
            tv_load_progress.setText("0%");
            tv_update_show.setText(R.string.connect_start_upgrade);//手机与控制器连接中，开始升级
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            Log.i(TAG, "已连接");
            tv_load_progress.setText("0%");
            tv_update_show.setText(R.string.connect_start_upgrade);//手机与控制器连接中，开始升级
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.i(TAG, "开始升级1\n");
            tv_load_progress.setText("0%");
            tv_update_show.setText(R.string.connect_start_upgrade);//手机与控制器连接中，开始升级
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            Log.i(TAG, "开始升级2\n");
            tv_update_show.setText(R.string.connect_start_upgrade);//手机与控制器连接中，开始升级

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.i(TAG, "使能dfu");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed,
                                      final int currentPart, final int partsTotal) {
            tv_update_show.setText("正在升级");
            Log.i("-是否在升级", percent + "");
            tv_load_progress.setText(percent + "%");
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.i(TAG, "警告");

        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.i(TAG, "正在断开连接");

        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            Log.i(TAG, "连接断开");
        }

        // Stops the service first, then opens the success screen with the same type extra so it
        // shows the Bluetooth texts, and closes this screen.
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            stopDfu();//退出dfu
            Log.i(TAG, "升级成功");
            Intent intent = new Intent(DeviceUpdateActivity.this, UpdataSuccessfulActivity.class);
            intent.putExtra("type", getIntent().getStringExtra("type"));//传入升级类型
            startActivity(intent);
            finish();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            stopDfu();//退出dfu
            Log.i(TAG, "升级流产" + deviceAddress);
        }

        // A failure leaves the screen open with the fail text; the shown percent stays as it was.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            stopDfu();//退出dfu
            tv_update_show.setText(R.string.upgrade_fail);//升级失败
            Log.i(TAG, "升级流产onError" + error + "  error type:" + errorType + " msg:" + message);
        }


    };

    /**
     * Handles controller upgrade results; the percent adds 100 before dividing by 200, so an event
     * percent of 19900 shows (19900 + 100) / 200 = 100%.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveUpdatePercent(UpgradeResultEvent event) {
        switch (event.result) {
            case UpgradeResultEvent.UPDATE:
                tv_update_show.setText(R.string.upgrading);//升级中
                tv_load_progress.setText((event.percent + 100) / 200 + "%");
                break;
            // A failure resets the shown percent to 0 and stays on this screen.
            case UpgradeResultEvent.FAILED:
                tv_update_show.setText(R.string.upgrade_fail);//升级失败
                tv_load_progress.setText(0 + "%");
                break;
            case UpgradeResultEvent.SUCCESS:
                Intent intent = new Intent(DeviceUpdateActivity.this, UpdataSuccessfulActivity.class);
                intent.putExtra("type", getIntent().getStringExtra("type"));//传入升级类型
                startActivity(intent);
                finish();
                break;
        }

    }

    /**
     * Unregisters both the DFU listener and the EventBus subscriber so no callback reaches views
     * of a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // remove all listeners
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
