/*
 * Splash screen that prepares Bluetooth and then routes to the right first screen. Once location
 * permission is held, it turns on the default Bluetooth adapter and starts BleService if that
 * service is not running. One second after initData, PatternHandler reads the login state,
 * first-launch flag, control status and user name from SharedPreferences. From these it opens a
 * login screen, ControlActivity with the user's stored car, or MainActivity.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.login;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.database.CarManagerControlDB;
import com.elrofen.app.bleoverseascontrol.service.BleService;
import com.elrofen.app.bleoverseascontrol.util.ExternalViewUtils;
import com.elrofen.app.bleoverseascontrol.util.ServiceUtiles;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.main.MainActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.ControlActivity;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.view.activity.BasePerActivity;

/*******************************************************
 * 文件名称：LogoActivity
 * 模块：闪屏
 * 业务描述：闪屏管理
 *******************************************************/
public class LogoActivity extends BasePerActivity {
    private static final String TAG = "LogoActivity";
    /**
     * Posts PatternHandler after the delay; onDestroy clears it.
     */
    private Handler handler;
    private CarManagerControlDB carManagerControlDB;
    private BluetoothAdapter bleAdapter = null;
    /**
     * Doubles as a flag: once set, initService does not start BleService again from this activity.
     */
    private Intent intent;

    @Override
    protected void findView() {

    }

    @Override
    protected void initData() {
        //申请地理位置权限
        if (hasLocationPermission()){
            openBleFuc();
        }else{
            requestLocationPermission();
        }
        handler = new Handler();
        // The database is fetched before postDelayed so PatternHandler can query it when it runs.
        carManagerControlDB = CarManagerControlDB.getInstance(this);
        handler.postDelayed(new PatternHandler(), 1000);

    }

    @Override
    protected int getResId() {
        return R.layout.activity_start_logo;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void ensureLocationPermission() {
        openBleFuc();
    }

    private void openBleFuc() {
        //获取本地的蓝牙适配器
        if (bleAdapter == null) {
            //获得默认的蓝牙适配器
            bleAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // A null default adapter means the device has no Bluetooth; only a toast is shown and
        // routing still happens after the delay.
        if (bleAdapter == null) {
            //设备不支持蓝牙
            ToastUtils.showToastView(this, getString(R.string.bluetooth_available));
        } else {
            if (!bleAdapter.isEnabled()) {
                //蓝牙是否打开
                if (bleAdapter.enable()) {
                    LogUtils.i(TAG, "蓝牙打开成功");
                    openBleSuccess();
                } else {
                    LogUtils.i(TAG, "蓝牙打开失败");
                    openBleFailed();
                    //跳转到系统蓝牙设置界面
                    ExternalViewUtils.jumpToBleOpenView(this);
                }
            } else {
                LogUtils.i(TAG, "蓝牙已打开");
                openBleSuccess();
            }
        }
    }

    private void openBleSuccess() {
        LogUtils.i(TAG, "蓝牙启动成功");
        // The running-service check keeps a second BleService start from being issued.
        if (!ServiceUtiles.isServiceRunning(BleService.class.getName(), this)){
            initService();
        }

    }

    private void openBleFailed() {
        ToastUtils.showToastView(this, getString(R.string.bluetooth_failed));
    }

    /*********************************************************
     * 方法描述：界面跳转
     ********************************************************/
    class PatternHandler implements Runnable {
        @Override
        public void run() {
            String loginState = (String) SharedPreferencesUtils.getInstance(LogoActivity.this).getValue("login_state", "logout");
            boolean isFirstIn = (boolean) SharedPreferencesUtils.getInstance(LogoActivity.this).getValue("isFirstIn", true);
            int privateModeState = (int) SharedPreferencesUtils.getInstance(LogoActivity.this).getValue("isControlStatus", 0);
            String userName = (String) SharedPreferencesUtils.getInstance(LogoActivity.this).getValue("userName", "");
            // On first launch isFirstIn defaults to true, so a login screen opens even if
            // "login_state" says "login". The flag is then saved as false, so later launches
            // follow the stored state. DebugInfo.isForeign picks the email login or the other
            // login screen.
            if (isFirstIn || loginState.equals("logout")) {
                if (DebugInfo.isForeign) {
                    startActivity(new Intent(getApplicationContext(), LoginForeignActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                }
                SharedPreferencesUtils.getInstance(LogoActivity.this).save("isFirstIn", false);
                finish();
            } else {
                // Example: state "login", control status 1 and a car stored under the saved user
                // name open ControlActivity with that BlueCarBean. Status 0, or no car for that
                // user, opens MainActivity instead.
                if (loginState.equals("login") && privateModeState == 1) {
                    if (carManagerControlDB.hasCarInfo(userName)) {
                        BlueCarBean blueCarBean = carManagerControlDB.getCarInformation(userName);
                        Intent intent = new Intent(LogoActivity.this, ControlActivity.class);
                        intent.putExtra("carInformation", blueCarBean);
                        startActivity(intent);
                        finish();
                    } else {
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    }
                } else {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A screen left within the first second routes nowhere.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initService() {
        if (this.intent == null) {
            this.intent = new Intent(this, BleService.class);
            // From API 26, startForegroundService is used, and the started service must then call
            // startForeground shortly after.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, BleService.class));
            } else {
                startService(new Intent(this, BleService.class));
            }
        }
    }

}
