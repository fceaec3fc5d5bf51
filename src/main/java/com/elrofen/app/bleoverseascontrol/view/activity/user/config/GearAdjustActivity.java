/*
 * Lets the user pick one of three maximum-speed gears on a GearAdjustView and sends the choice as
 * a command over EventBus. initData places the slider from CarConfig.MAX_SPEED. When a touch ends
 * on a known position, it writes MAX_SPEED and ADD_MODE into CarConfig and then posts
 * CmdSendEvent(7). A loading dialog is then shown, and a one-second Timer closes it after a
 * countdown unless onSendResult closes it first on a successful CmdResultEvent. initView registers
 * this activity on EventBus, and onDestroy cancels the timer and unregisters it.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdResultEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdSendEvent;
import com.elrofen.app.bleoverseascontrol.data.CarConfig;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.view.custom.GearAdjustView;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.view.activity.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GearAdjustActivity extends BaseActivity {

    private GearAdjustView gearAdjustView;
    private TextView toolbar_tv_title;
    private TextView tv_speed;
    private Dialog loadDialog;
    private Timer mTimer;
    /**
     * Holds the running countdown task so that a new release or onDestroy can cancel it.
     */
    private TimerTask timerTask;
    /**
     * Countdown in seconds for hiding the dialog. startTimer sets it to 5 for each countdown.
     */
    private int time = 5;
    private ImageView iv_back;

    @Override
    protected int getResId() {
        return R.layout.acticity_gear_just;
    }

    @Override
    protected void findView() {
        gearAdjustView = findViewById(R.id.gear);
        toolbar_tv_title = findViewById(R.id.tv_title);
        tv_speed = findViewById(R.id.tv_speed);
        iv_back = findViewById(R.id.iv_back);
    }

    @Override
    protected void initData() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // progress positions 8 / 43 / 78 map to 15 / 20 / 25 km/h
        switch (CarConfig.MAX_SPEED) {
            case 15:
                gearAdjustView.setProgress(8);
                tv_speed.setText("15km/h");
                break;
            case 20:
                gearAdjustView.setProgress(43);
                tv_speed.setText("20km/h");
                break;
            case 25:
                gearAdjustView.setProgress(78);
                tv_speed.setText("25km/h");
                break;
        }
        gearAdjustView.setOnStateChangeListener(new GearAdjustView.OnStateChangeListener() {
            @Override
            public void OnStateChangeListener(View view, float progress) {

            }

            @Override
            public void onStopTrackingTouch(View view, float progress) {
                // Progress 0, or any value other than 8, 43 or 78, leaves CarConfig as it was, yet
                // the command below is still posted.
                if (progress != 0) {
                    if (progress == 8) {
                        tv_speed.setText("15km/h");
                        CarConfig.MAX_SPEED = 15;
                        CarConfig.ADD_MODE = 0;
                    } else if (progress == 43) {
                        tv_speed.setText("20km/h");
                        CarConfig.MAX_SPEED = 20;
                        CarConfig.ADD_MODE = 1;
                    } else if (progress == 78) {
                        tv_speed.setText("25km/h");
                        CarConfig.MAX_SPEED = 25;
                        CarConfig.ADD_MODE = 2;
                    }
                }
                // Posted after CarConfig has been written, so anything reading CarConfig while
                // handling the event sees the new speed and mode.
                EventBus.getDefault().post(new CmdSendEvent(7));
                showProgressDialog(getString(R.string.operating));
                // Restarted on every release, so a fresh five-second countdown replaces any
                // earlier one.
                startTimer();
            }
        });
    }

    @Override
    protected void initView() {
        toolbar_tv_title.setText(R.string.gear_adjust);

        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    private void startTimer() {
        // Cancels any earlier timer and task first, so that only one countdown runs at a time.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        mTimer = new Timer();
        time = 5;

        // hides the progress dialog once the countdown runs out
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs immediately and then once every 1000 ms, starting with time at 5.
                // The runs at 0 s through 4 s count time down from 5 to 0, and the run at 5 s sees
                // 0 and closes the dialog, about five seconds after the release.
                if (time == 0) {
                    // Timer tasks run on a background thread, so closing the dialog is posted to
                    // the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                    time = 5;
                    mTimer.cancel();
                }
                time--;
            }
        };

        mTimer.schedule(timerTask, 0, 1000);
    }

    /**
     * MAIN mode delivers the event on the UI thread, so the dialog can be closed directly. A
     * failed send only shows a toast and leaves the dialog for the timer to close.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendResult(CmdResultEvent cmdResultEvent) {
        if (cmdResultEvent.isSuccess) {
            hideProgressDialog();
        } else {
            ToastUtils.showToastView(GearAdjustActivity.this, getString(R.string.cmd_send_fail));
        }

    }

    public void showProgressDialog(String msg) {
        loadDialog = LoadDialog.createLoadingDialog(this, msg);
    }

    public void hideProgressDialog() {
        LoadDialog.closeDialog(loadDialog);
    }


    @Override
    protected void onDestroy() {
        // Stops the countdown and event delivery so that neither reaches this activity after it is
        // destroyed.
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }
}
