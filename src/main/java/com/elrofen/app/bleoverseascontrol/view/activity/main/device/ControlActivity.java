/*
 * Drives one car's Bluetooth session through EventBus messages with BleService and mirrors the
 * static state in CarRunState and CarConfig on screen. findCar posts a scan by name. A discovered
 * device is stored and a connect request is sent, connection codes update the status text, and
 * once notifications are on the scooter's settings are read. Lock and light taps change CarConfig
 * first and then post a command. Replies, results and reports redraw the view, and failures undo
 * the light toggle. Switching cars fetches the account's list, then either scans at once or, if
 * connected, waits for the disconnect before scanning for the new car.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.main.device;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.bean.CarInformation;
import com.elrofen.app.bleoverseascontrol.bean.LockStateInfo;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevRequestConEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevScanEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.BleErrorStaus;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdReportEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdResultEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdRevEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdSendEvent;
import com.elrofen.app.bleoverseascontrol.data.BindData;
import com.elrofen.app.bleoverseascontrol.data.CarConfig;
import com.elrofen.app.bleoverseascontrol.data.CarRunState;
import com.elrofen.app.bleoverseascontrol.database.CarManagerControlDB;
import com.elrofen.app.bleoverseascontrol.policy.http.UserHttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnUserCarInfoBack;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.config.DeviceInformationActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.BuletoothPwdModity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.GearAdjustActivity;
import com.elrofen.app.bleoverseascontrol.view.adapter.DeviceSwitchAdapter;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadingDialog;
import com.elrofen.app.bleoverseascontrol.view.dialog.QuitConfimDialog;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Ride control of one car (extra "carInformation"): finds it by name through BleService, connects,
 * then locks, unlocks, switches the light and shows the scooter's reports.
 */
public class ControlActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_title, tv_state, tv_speed, tv_battery, tv_mileage, tv_fault;
    private TextView tv_lock, tv_light, tv_device_info, tv_gear, tv_ble_key, tv_switch;
    private RecyclerView rcy_switch;
    /**
     * Filled by requestCarList and shared with DeviceSwitchAdapter. Item clicks index into it by
     * position.
     */
    private List<CarInformation.DataBeanX.DataBean> carList;
    /**
     * switchCar replaces this bean, so the scan, the saved car, the info screen and the key screen
     * all act on the current car from then on.
     */
    private BlueCarBean bean;
    /**
     * Non-null only while a lock command waits for its answer. onCmdRevEvent relies on this to
     * tell whether a reply should close the wait.
     */
    private LoadingDialog loadingDialog;
    /**
     * Set while the current car is dropped for another: its disconnect starts the new search.
     */
    private boolean isSwitching;

    @Override
    protected void findView() {
        tv_title = findViewById(R.id.tv_title);
        tv_state = findViewById(R.id.tv_state);
        tv_speed = findViewById(R.id.tv_speed);
        tv_battery = findViewById(R.id.tv_battery);
        tv_mileage = findViewById(R.id.tv_mileage);
        tv_fault = findViewById(R.id.tv_fault);
        tv_lock = findViewById(R.id.tv_lock);
        tv_light = findViewById(R.id.tv_light);
        tv_device_info = findViewById(R.id.tv_device_info);
        tv_gear = findViewById(R.id.tv_gear);
        tv_ble_key = findViewById(R.id.tv_ble_key);
        tv_switch = findViewById(R.id.tv_switch);
        rcy_switch = findViewById(R.id.rcy_switch);
    }

    @Override
    protected void initData() {
        // The extra is required: findCar calls bean.getName right away, so a missing extra fails
        // there.
        bean = getIntent().getParcelableExtra("carInformation");
        carList = new ArrayList<>();
        rcy_switch.setLayoutManager(new LinearLayoutManager(this));
        // findCar writes to tv_title, tv_state and tv_fault, so findView must already have run.
        findCar();
    }

    @Override
    protected void initView() {
        tv_lock.setOnClickListener(this);
        tv_light.setOnClickListener(this);
        tv_device_info.setOnClickListener(this);
        tv_gear.setOnClickListener(this);
        tv_ble_key.setOnClickListener(this);
        tv_switch.setOnClickListener(this);
        // Shows whatever the static run state holds before any report, which can be values left
        // from earlier use.
        showRunState();
    }

    @Override
    protected int getResId() {
        return R.layout.activity_control;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_lock:
                // allLock 1 locks everything, 0 unlocks; the dialog shows the matching image.
                CarConfig.allLock = (CarRunState.lock == 1) ? 0 : 1;
                loadingDialog = new LoadingDialog(this, CarConfig.allLock);
                loadingDialog.show();
                // Command 6 is posted after allLock is set. With CarRunState.lock at 1 the request
                // is an unlock (allLock 0); any other lock value asks for a lock (allLock 1).
                EventBus.getDefault().post(new CmdSendEvent(6));
                break;
            case R.id.tv_light:
                // The light flag is flipped and shown at once. A refusal in onCmdRevEvent or a
                // send failure in onCmdResultEvent flips it back.
                CarConfig.isOpen = !CarConfig.isOpen;
                showRunState();
                EventBus.getDefault().post(new CmdSendEvent(8));
                break;
            case R.id.tv_device_info:
                Intent intent = new Intent(this, DeviceInformationActivity.class);
                intent.putExtra("bean", bean);
                startActivity(intent);
                break;
            case R.id.tv_gear:
                startActivity(new Intent(this, GearAdjustActivity.class));
                break;
            case R.id.tv_ble_key:
                Intent keyIntent = new Intent(this, BuletoothPwdModity.class);
                // The key screen gets the car's serial, not its name.
                keyIntent.putExtra("imei", bean.getSn());
                startActivity(keyIntent);
                break;
            case R.id.tv_switch:
                // tv_switch toggles the car list. A visible list is hidden, and a hidden one is
                // fetched fresh from the server each time instead of being reused.
                if (rcy_switch.getVisibility() == View.VISIBLE) {
                    rcy_switch.setVisibility(View.GONE);
                } else {
                    requestCarList();
                }
                break;
        }
    }

    /**
     * BleService scans for the car's name and answers with scan code 3 when it sees it.
     */
    private void findCar() {
        // The title is reset on every search, so after a switch it shows the new car's name.
        tv_title.setText(bean.getName());
        tv_state.setText(R.string.control_searching);
        // Hides the previous car's fault line; onBleErrorStaus shows it again.
        tv_fault.setVisibility(View.GONE);
        EventBus.getDefault().post(new BleDevScanEvent(BleDevScanEvent.REQUEST_SCAN_DEV, bean.getName()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleDevScanEvent(BleDevScanEvent event) {
        if (event.code == BleDevScanEvent.RESULT_DISCOVER_AIM_DEV) {
            // obj holds the BluetoothDevice only for this code. The not-found code carries nothing
            // that is read here.
            BluetoothDevice device = (BluetoothDevice) event.obj;
            // DeviceUpdateActivity reads it for the DFU address.
            BindData.bleDevice = device;
            tv_state.setText(R.string.control_connecting);
            // Code 0 with the device address asks for the connection. The answer comes back as
            // code 2 or 3 in onBleDevRequestConEvent.
            EventBus.getDefault().post(new BleDevRequestConEvent(0, device.getAddress()));
        } else if (event.code == BleDevScanEvent.RESULT_NOT_DISCOVER_AIM_DEV) {
            tv_state.setText(R.string.control_not_found);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleDevRequestConEvent(BleDevRequestConEvent event) {
        switch (event.code) {
            case 2:
                tv_state.setText(R.string.control_connected);
                // LogoActivity reopens this car at the next launch.
                String userName = (String) SharedPreferencesUtils.getInstance(this).getValue("userName", "");
                CarManagerControlDB.getInstance(this).saveCarInformation(userName, bean);
                // Paired with the 0 written when the rider confirms quitting, so the stored flag
                // is 1 only while this screen holds a car.
                SharedPreferencesUtils.getInstance(this).save("isControlStatus", 1);
                break;
            case 3:
                tv_state.setText(R.string.control_connect_fail);
                break;
            case 4:
                // A disconnect during a switch starts the search for the new bean instead of
                // showing disconnected. The flag is cleared first, so a later disconnect shows
                // normally.
                if (isSwitching) {
                    isSwitching = false;
                    findCar();
                } else {
                    tv_state.setText(R.string.control_disconnected);
                    // The redraw after a disconnect shows whatever the static state still holds.
                    showRunState();
                }
                break;
            case 6:
                // notifications are on: read the scooter's settings
                EventBus.getDefault().post(new CmdSendEvent(10));
                break;
        }
    }

    /**
     * No sequence check: a report can make BleService send command 15 before the lock or light
     * reply. A refused command (e.g. a wrong key) comes back with errMsg.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdRevEvent(CmdRevEvent event) {
        // The light refusal is checked first, so a refused light command restores isOpen and is
        // not taken as the end of a pending lock wait.
        if (event.object.cmd == 8 && event.object.errMsg != null) {
            // the light stays as it was
            CarConfig.isOpen = !CarConfig.isOpen;
            ToastUtils.showToastView(this, event.object.errMsg);
            showRunState();
        } else if (loadingDialog != null && (event.object.cmd == 6 || event.object.errMsg != null)) {
            if (event.object.errMsg != null) {
                ToastUtils.showToastView(this, event.object.errMsg);
            }
            hideLoadingDialog();
            showRunState();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLockStateInfo(LockStateInfo info) {
        // A lock state report ends any pending wait and redraws, so the dialog closes on whichever
        // comes first, this report or the reply to command 6.
        hideLoadingDialog();
        showRunState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdResultEvent(CmdResultEvent event) {
        // Only send failures of lock and light are handled. The light flag is flipped back because
        // onClick flipped it before sending, while allLock stays as it was set.
        if (!event.isSuccess && (event.cmd == 6 || event.cmd == 8)) {
            if (event.cmd == 8) {
                CarConfig.isOpen = !CarConfig.isOpen;
            }
            hideLoadingDialog();
            showRunState();
            ToastUtils.showToastView(this, getString(R.string.cmd_send_fail));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdReportEvent(CmdReportEvent event) {
        showRunState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleErrorStaus(BleErrorStaus event) {
        // The shown code comes from CarConfig.ybCode, not from the event. tv_fault stays visible
        // until findCar hides it for the next search.
        tv_fault.setText(getString(R.string.control_fault, CarConfig.ybCode));
        tv_fault.setVisibility(View.VISIBLE);
    }

    private void showRunState() {
        // Reads only the shared statics, so any handler can call it to redraw after they change.
        tv_speed.setText(getString(R.string.control_speed, CarRunState.speed));
        tv_battery.setText(getString(R.string.control_battery, CarRunState.power));
        tv_mileage.setText(getString(R.string.control_mileage, CarRunState.totalMileage));
        // A lock value of 1 shows locked; any other value shows unlocked.
        tv_lock.setText(CarRunState.lock == 1 ? R.string.control_locked : R.string.control_unlocked);
        tv_light.setText(CarConfig.isOpen ? R.string.control_light_on : R.string.control_light_off);
    }

    private void hideLoadingDialog() {
        // The null check lets several paths that end a lock wait call this more than once.
        // Clearing the field marks that no lock is pending.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void requestCarList() {
        UserHttpManager.requestGetUserCarInfo(new OnUserCarInfoBack() {
            @Override
            public void backSuccess(List<CarInformation.DataBeanX.DataBean> dataBeans) {
                carList.clear();
                carList.addAll(dataBeans);
                DeviceSwitchAdapter adapter = new DeviceSwitchAdapter(carList, ControlActivity.this);
                // Gives the adapter the serial of the car in use. A tap on that same serial only
                // hides the list.
                adapter.setCurrentSn(bean.getSn());
                adapter.setOnItemListener(new DeviceSwitchAdapter.onItemClick() {
                    @Override
                    public void onItemClick(int position, String imei) {
                        rcy_switch.setVisibility(View.GONE);
                        if (!imei.equals(bean.getSn())) {
                            // position indexes carList, which the adapter was built from in this
                            // callback.
                            switchCar(carList.get(position).getDevice_info());
                        }
                    }
                });
                rcy_switch.setAdapter(adapter);
                rcy_switch.setVisibility(View.VISIBLE);
            }

            @Override
            public void backFail(int code, String msg) {
                // Same codes as on the home screen: fetch the RSA key again, then repeat the list
                // request.
                if (code == 100006 || code == 100009) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestCarList();
                        }

                        @Override
                        public void backFail(int code, String error) {
                            ToastUtils.showToastView(ControlActivity.this, getString(R.string.get_list_fail));
                        }
                    });
                } else {
                    // The switch list stays hidden when the request fails.
                    ToastUtils.showToastView(ControlActivity.this, getString(R.string.get_list_fail));
                }
            }
        });
    }

    private void switchCar(CarInformation.DataBeanX.DataBean.DeviceInfoBean info) {
        // The new bean replaces the old one before any disconnect, so the findCar that code 4
        // triggers later scans for the new car's name.
        bean = new BlueCarBean();
        bean.setName(info.getName());
        bean.setSn(info.getImei());
        bean.setType(info.getDevice_model());
        // If connected, code 1 drops the link and the resulting code 4 continues the switch.
        // Otherwise the search starts at once.
        if (CarRunState.isConnect) {
            isSwitching = true;
            EventBus.getDefault().post(new BleDevRequestConEvent(1, null));
        } else {
            findCar();
        }
    }

    @Override
    public void onBackPressed() {
        // System back also goes through the confirm dialog, so the link is dropped only on
        // confirm.
        showQuitDialog();
    }

    public void back(View view) {
        showQuitDialog();
    }

    private void showQuitDialog() {
        QuitConfimDialog dialog = new QuitConfimDialog(this);
        dialog.setOnClickCancelListener(new QuitConfimDialog.OnClickCancelListener() {
            @Override
            public void confirm() {
                // Stops any scan still running before asking to drop the link, so no new discovery
                // restarts a connection after leaving.
                EventBus.getDefault().post(new BleDevScanEvent(BleDevScanEvent.REQUEST_STOP_SCAN_DEV, null));
                EventBus.getDefault().post(new BleDevRequestConEvent(1, null));
                // Clears the stored flag set on connect, so this car is no longer marked as under
                // control.
                SharedPreferencesUtils.getInstance(ControlActivity.this).save("isControlStatus", 0);
                finish();
            }

            @Override
            public void cancel() {
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Closes a pending lock dialog so it does not outlive the activity's window.
        hideLoadingDialog();
        super.onDestroy();
    }
}
