/*
 * Shows a vehicle's details from a parcelable passed in the launching intent and lets the user
 * rename it, check for firmware updates, and toggle start mode, cruise and display mode. Each
 * toggle writes its new value into a static config field, records the command number in nowCmd,
 * posts a send-command event over EventBus, shows a loading dialog and starts a countdown. The
 * dialog closes when either a matching reply event arrives on the main thread or the countdown
 * runs out after about five seconds. The timer thread, the listeners and the reply handler all use
 * nowCmd, the timer fields and the countdown value.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.main.device.config;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.bean.UpdateInformation;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdRevEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdSendEvent;
import com.elrofen.app.bleoverseascontrol.data.CarConfig;
import com.elrofen.app.bleoverseascontrol.data.CmdFlag;
import com.elrofen.app.bleoverseascontrol.data.YBConfig;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.port.OnHardwareUpdateBack;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.ModifyNameActivity;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.app.bleoverseascontrol.view.dialog.UpdataDialog;
import com.elrofen.baseapp.utils.ToastUtil;
import com.elrofen.baseapp.view.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备信息
 */

public class DeviceInformationActivity extends BaseActivity {
    private TextView toolbar_tv_title;
    private RelativeLayout rl_name_change, rl_hardware_update, rl_halt_cruise;
    private TextView tv_car_name, tv_car_type, tv_car_vin;
    private ImageView imageView3;
    private Switch sw_start_mode, sw_half_onoff;
    private RadioGroup radio_group;
    private RadioButton radio_btn_in, radio_btn_male;
    /**
     * Filled from the "bean" intent extra in initView; the rename flow and onActivityResult read
     * it, so initView must have run before any click.
     */
    private BlueCarBean bean;
    /**
     * Holds only the most recently created loading dialog, which is the one hideProgressDialog
     * closes.
     */
    private Dialog loadDialog;

    @Override
    protected int getResId() {
        return R.layout.activity_deviced_information;
    }

    @Override
    protected void findView() {
        toolbar_tv_title = findViewById(R.id.tv_title);
        rl_name_change = findViewById(R.id.rl_name_change);
        rl_hardware_update = findViewById(R.id.rl_hardware_update);
        rl_halt_cruise = findViewById(R.id.rl_halt_cruise);
        imageView3 = findViewById(R.id.imageView3);
        tv_car_name = findViewById(R.id.tv_car_name);
        tv_car_type = findViewById(R.id.tv_car_type);
        tv_car_vin = findViewById(R.id.tv_car_vin);
        sw_start_mode = findViewById(R.id.sw_start_mode);
        sw_half_onoff = findViewById(R.id.sw_half_onoff);
        radio_group = findViewById(R.id.radio_group);
        radio_btn_male = findViewById(R.id.radio_btn_male);
        radio_btn_in = findViewById(R.id.radio_btn_foot);
    }

    @Override
    protected void initData() {
        // Switch states come from static config before initListener attaches listeners, so these
        // setChecked calls send no commands.
        if (CarConfig.carOpenMode == 1) {
            sw_start_mode.setChecked(true);
        } else {
            sw_start_mode.setChecked(false);
        }
        if (CarConfig.carCruise == 1) {
            sw_half_onoff.setChecked(true);
        } else {
            sw_half_onoff.setChecked(false);
        }
        // Mode 0 selects radio_btn_in (the view with id radio_btn_foot), and any other value
        // selects radio_btn_male; the selected button gets white text and the other gets grey.
        if (YBConfig.YB_SHOW_MODE == 0) {
            radio_btn_in.setChecked(true);
            radio_btn_in.setTextColor(Color.parseColor("#ffffff"));
            radio_btn_male.setTextColor(Color.parseColor("#999999"));
        } else {
            radio_btn_male.setChecked(true);
            radio_btn_in.setTextColor(Color.parseColor("#999999"));
            radio_btn_male.setTextColor(Color.parseColor("#ffffff"));
        }
        initListener();
    }

    private void initListener() {
        rl_name_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceInformationActivity.this, ModifyNameActivity.class);
                // Request code 1 is the one onActivityResult checks for.
                intent.putExtra("carName", bean.getName());
                intent.putExtra("imei", bean.getSn());
                startActivityForResult(intent, 1);
            }
        });
        rl_hardware_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog(getString(R.string.geting));
                String type;
                // The update type comes from CarConfig.typeName, not from the bean; for example
                // "S200T" contains "200" and gives ES200D-B2C, while any name without "200" gives
                // ES500A-B2C.
                if (CarConfig.typeName.contains("200")) {
                    type = "ES200D-B2C";
                } else {
                    type = "ES500A-B2C";
                }
                Log.i("type", type);
                HttpManager.requestUpdateInfo(YBConfig.softVersion,
                        CarConfig.controlSV,
                        type,
                        new OnHardwareUpdateBack() {
                            @Override
                            public void backSuccess(UpdateInformation updateInformation) {
                                hideProgressDialog();
                                // An empty list means there is nothing to offer; a non-empty list
                                // is filtered again in showUpdateDialog.
                                if (updateInformation.getData().getData().size() == 0) {
                                    ToastUtil.showShort(DeviceInformationActivity.this, getString(R.string.latest_version));
                                } else {
                                    showUpdateDialog(updateInformation.getData());
                                }
                            }

                            @Override
                            public void backFailed(int errorCode, String errorMsg) {
                                hideProgressDialog();

                            }
                        });
            }
        });
        sw_start_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showProgressDialog(getString(R.string.switching));
                // The new value is stored in CarConfig before command 14 is posted; nowCmd lets
                // onConnEvent accept only the reply to this command.
                if (isChecked) {
                    CarConfig.carOpenMode = 1;
                } else {
                    CarConfig.carOpenMode = 0;
                }
                nowCmd = 14;
                EventBus.getDefault().post(new CmdSendEvent(14));
                startTimer();
            }
        });
        sw_half_onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showProgressDialog(getString(R.string.switching));
                if (isChecked) {
                    CarConfig.carCruise = 1;
                } else {
                    CarConfig.carCruise = 0;
                }
                nowCmd = 12;
                EventBus.getDefault().post(new CmdSendEvent(12));
                startTimer();
            }
        });
        // A checkedId that matches neither case leaves the display mode unchanged but still sends
        // command 7.
        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_btn_foot:
                        YBConfig.YB_SHOW_MODE = 0;
                        radio_btn_in.setTextColor(Color.parseColor("#ffffff"));
                        radio_btn_male.setTextColor(Color.parseColor("#999999"));
                        break;
                    case R.id.radio_btn_male:
                        YBConfig.YB_SHOW_MODE = 1;
                        radio_btn_in.setTextColor(Color.parseColor("#999999"));
                        radio_btn_male.setTextColor(Color.parseColor("#ffffff"));
                        break;
                }
                nowCmd = 7;
                showProgressDialog(getString(R.string.later));
                EventBus.getDefault().post(new CmdSendEvent(7));
                startTimer();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with result code 3 is handled; a null "name" extra leaves both the bean
        // and the label unchanged.
        if (requestCode == 1 && resultCode == 3) {
            String name = data.getStringExtra("name");
            if (name != null) {
                bean.setName(name);
                tv_car_name.setText(name);
            }
        }
    }

    public void back(View view) {
        finish();
    }


    /**
     * Entries whose new version is "-1" are dropped; for example, three entries with one "-1" give
     * a dialog listing two, and if every entry is "-1" the user sees the latest-version toast
     * instead.
     */
    private void showUpdateDialog(UpdateInformation.DataBeanX data) {
        List<UpdateInformation.DataBeanX.DataBean> updates = new ArrayList<>();
        for (int i = 0; i < data.getData().size(); i++) {
            if (!data.getData().get(i).getNewVersion().equals("-1")) {
                updates.add(data.getData().get(i));
            }
        }
        if (updates.size() == 0) {
            ToastUtil.showShort(DeviceInformationActivity.this, getString(R.string.latest_version));
        } else {
            UpdataDialog dialog = new UpdataDialog(DeviceInformationActivity.this, updates);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Last command number sent, 0 before any; onConnEvent compares replies against it.
     */
    private int nowCmd = 0;

    private Timer mTimer; // 计时判断各开关是否生效
    private TimerTask timerTask;
    /**
     * Countdown decremented once per second by the timer thread and reset to 5 by startTimer, by
     * the timeout tick and by a matching reply.
     */
    private int time = 5;

    @Override
    protected void initView() {
        // The parcelable must be present, because its name, type and serial are read straight
        // away.
        bean = getIntent().getParcelableExtra("bean");
        toolbar_tv_title.setText(R.string.device_config);
        tv_car_name.setText(bean.getName());
        tv_car_type.setText(bean.getType());
        tv_car_vin.setText(bean.getSn());
        // Only the exact type "S200T" shows the 200 image; every other type shows the 500 image.
        if (bean.getType().equals("S200T")) {
            imageView3.setImageResource(R.mipmap.car_brand_200);
        } else {
            imageView3.setImageResource(R.mipmap.car_brand_500);
        }
        // The guard prevents a second registration if initView runs again while the activity is
        // still registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Any running timer and task are cancelled first, so only one countdown runs, and it starts
     * from 5. Ticks come every 1000 ms from the start. The sixth tick, about 5 s after sending,
     * finds time at 0 and closes the dialog.
     */
    private void startTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        time = 5;
        mTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (time == 0) {
                    // TimerTask runs on the Timer's background thread, so closing the dialog is
                    // posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                    time = 5;
                    // this task's own: mTimer may be null or a newer timer by now
                    cancel();
                }
                // This line also runs on the timeout tick and leaves time at 4, but the task is
                // already cancelled and does not run again.
                time--;
            }
        };
        // Delay 0 makes the first tick run at once, decrementing 5 to 4.
        mTimer.schedule(timerTask, 0, 1000);// 1s
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnEvent(CmdRevEvent event) {
        // A reply counts only if its cmd equals nowCmd and its cmdNo equals one less than
        // CmdFlag.CMD_NO; other replies are ignored, and the timer then closes the dialog.
        if (event.object.cmd == nowCmd && event.object.cmdNo == (CmdFlag.CMD_NO - 1)) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            // timerTask keeps its reference here; the next startTimer cancels it again, and a
            // repeated cancel has no effect.
            if (timerTask != null) {
                time = 5;
                timerTask.cancel();
            }
            // The error text is shown only when it is non-empty; the dialog closes either way.
            if (event.object.errMsg != null && !event.object.errMsg.equals("")) {
                ToastUtil.showShort(DeviceInformationActivity.this, event.object.errMsg);
            }
            hideProgressDialog();
        }
    }

    public void showProgressDialog(String str) {
        // Replaces the stored reference, so a later hide closes only this newest dialog.
        loadDialog = LoadDialog.createLoadingDialog(this, str);
    }

    public void hideProgressDialog() {
        LoadDialog.closeDialog(loadDialog);
    }

    @Override
    protected void onDestroy() {
        // Unregistering and cancelling the timer before super.onDestroy stops further replies and
        // timeout ticks from reaching this activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        super.onDestroy();

    }
}
