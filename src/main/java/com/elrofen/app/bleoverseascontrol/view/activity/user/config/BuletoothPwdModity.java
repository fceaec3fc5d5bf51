/*
 * Changes the Bluetooth password of the device whose "imei" arrived in the launch intent. After
 * local checks on the two entry fields, the new value goes into BLEConfig.NEW_PWD and command 9 is
 * posted on EventBus as a CmdSendEvent. A loading dialog and a five-second timer then wait for the
 * matching CmdRevEvent. If a reply arrives with no error, or no reply arrives in time,
 * BLEConfig.PWD takes the new value, the change is sent to the server with requestModifyPassword,
 * and the screen closes. A reply carrying an error only shows it.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdRevEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdSendEvent;
import com.elrofen.app.bleoverseascontrol.data.BLEConfig;
import com.elrofen.app.bleoverseascontrol.data.CmdFlag;
import com.elrofen.app.bleoverseascontrol.policy.http.UserHttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.user.OnBindMobileBack;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.utils.ToastUtil;
import com.elrofen.baseapp.view.activity.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BuletoothPwdModity extends BaseActivity {

    private TextView toolbar_tv_title;
    private ImageView iv_back;
    private EditText et_original_password;
    private EditText et_new_password;
    private EditText et_new_confirm;
    private TextView tv_confirm;
    private TextView tv_key_rule;
    private Dialog loadDialog;
    /**
     * Read from the launch intent in initData. It is the only device identifier sent to the server
     * with the new password.
     */
    private String imei;

    @Override
    protected void findView() {
        toolbar_tv_title = findViewById(R.id.tv_title);
        iv_back = findViewById(R.id.iv_back);
        et_new_password = findViewById(R.id.et_new_password);
        et_new_confirm = findViewById(R.id.et_new_confirm);
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_key_rule = findViewById(R.id.tv_1);
    }

    @Override
    protected void initView() {
        toolbar_tv_title.setText(R.string.ble_pwd_change);
        // One watcher serves both fields, so editing either one re-checks whether the confirm
        // button may be used.
        et_new_confirm.addTextChangedListener(textWatcher);
        et_new_password.addTextChangedListener(textWatcher);
        // Registration lets onConnEvent receive the device's reply. onDestroy undoes it.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void initData() {
        imei = getIntent().getStringExtra("imei");
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPwd = et_new_password.getText().toString();
                String confirmPwd = et_new_confirm.getText().toString();
                // Accepted passwords have 4 to 19 characters, contain no space and match the
                // confirm field. For example, "abc" fails the first check, 20 characters fail the
                // second and "ab cd" fails the third. Only the first failing rule is shown in
                // tv_key_rule.
                if (newPwd.length() < 4 && newPwd.length() >= 0) {
                    et_new_password.setTextColor(Color.parseColor("#D01212"));
                    tv_key_rule.setTextColor(Color.parseColor("#D01212"));
                    tv_key_rule.setText(R.string.pwd_length_min);
                } else if (newPwd.length() > 19) {
                    et_new_password.setTextColor(Color.parseColor("#D01212"));
                    tv_key_rule.setTextColor(Color.parseColor("#D01212"));
                    tv_key_rule.setText(R.string.pwd_length_max);
                } else if (newPwd.contains(" ")) {
                    et_new_password.setTextColor(Color.parseColor("#D01212"));
                    tv_key_rule.setTextColor(Color.parseColor("#D01212"));
                    tv_key_rule.setText(R.string.pwd_not_space);
                } else if (!confirmPwd.equals(newPwd)) {
                    et_new_password.setTextColor(Color.parseColor("#D01212"));
                    et_new_confirm.setTextColor(Color.parseColor("#D01212"));
                    tv_key_rule.setTextColor(Color.parseColor("#D01212"));
                    tv_key_rule.setText(R.string.pwd_intput_inconsistent);
                } else {
                    //验证成功
                    showProgressDialog(getString(R.string.modifying));
                    // The value is stored before command 9 is posted. It is the confirm field's
                    // text, which equals the new password once the checks above have passed.
                    BLEConfig.NEW_PWD = et_new_confirm.getText().toString();
                    EventBus.getDefault().post(new CmdSendEvent(9));
                    // The timer starts only after the command is sent. onConnEvent cancels it when
                    // the device answers first.
                    startTimer();
                }
            }
        });
    }

    /**
     * Keeps the created dialog in loadDialog so that hideProgressDialog can close it later.
     */
    public void showProgressDialog(String mes) {
        loadDialog = LoadDialog.createLoadingDialog(this, getString(R.string.operating));
    }

    public void hideProgressDialog() {
        LoadDialog.closeDialog(loadDialog);
    }

    @Override
    protected int getResId() {
        return R.layout.activity_buletooth_modity;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button stays half-transparent and unclickable until both new-password fields
            // have at least one character.
            if (et_new_password.getText().length() > 0 && et_new_confirm.getText().length() > 0) {
                tv_confirm.setClickable(true);
                tv_confirm.setAlpha(1.0f);
            } else {
                tv_confirm.setClickable(false);
                tv_confirm.setAlpha(0.5f);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    /**
     * Sends the new password to the server for imei. A success needs no further step, since the
     * callers have already saved BLEConfig.PWD and closed the screen.
     */
    private void requestModifyPassword(){
        UserHttpManager.requestModifyPassword(imei, et_new_confirm.getText().toString(), new OnBindMobileBack() {
            @Override
            public void backSuccess() {
            }

            @Override
            public void backFail(int errCode, String errMsg) {
                // Codes 100006 and 100009 refresh the RSA key and resend. Other failure codes are
                // dropped without a message.
                if(errCode == 100006 || errCode == 100009){
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestModifyPassword();
                        }

                        @Override
                        public void backFail(int errCode, String errMsg) {
                            // If the refresh itself fails with 100006, one more refresh is tried
                            // before resending. Any other refresh failure ends the attempt.
                            if(errCode == 100006){
                                MyApplication.requestGetRsa(new OnGetRsaBack() {
                                    @Override
                                    public void backSuccess(int code, int status, String publicKey) {
                                        requestModifyPassword();
                                    }
                                    @Override
                                    public void backFail(int errCode, String errMsg) {
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }


    private Timer mTimer;
    private TimerTask timerTask;
    private int time = 5;

    /**
     * Cancels any earlier timer and task first, so only one countdown runs at a time.
     */
    private void startTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (timerTask != null
        ) {
            timerTask.cancel();
            timerTask = null;
        }

        mTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs at once and then every second. Starting from 5, the count reaches
                // 0 on the sixth run, about five seconds after the send. The success steps are
                // then posted to the main thread, because they touch views and finish the
                // activity.
                if (time == 0) {
                    //5秒内未收到蓝牙回复，按修改成功处理
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Takes the same steps as a reply without an error: the server
                            // request, closing the dialog, saving BLEConfig.PWD and finishing.
                            requestModifyPassword();
                            hideProgressDialog();
                            BLEConfig.PWD = et_new_confirm.getText().toString();
                            finish();
                        }
                    });
                    // Resets the count and stops the timer so that the success steps are posted
                    // only once.
                    time = 5;
                    mTimer.cancel();
                }
                time--;
            }
        };
        mTimer.schedule(timerTask, 0, 1000);
    }





    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onConnEvent(CmdRevEvent cmdRevEvent){
        // Handles only replies to command 9 whose cmdNo equals CmdFlag.CMD_NO minus one. All other
        // received commands are ignored.
        if(cmdRevEvent.object.cmd == 9&&cmdRevEvent.object.cmdNo == CmdFlag.CMD_NO - 1){
            // Stops the countdown first, so the timeout path cannot also run the success steps for
            // the same change.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (timerTask != null
            ) {
                time = 5;
                timerTask.cancel();
            }
            // A non-empty errMsg means the device refused the change. BLEConfig.PWD keeps its
            // value, and the screen stays open for another try.
            if(cmdRevEvent.object.errMsg != null && !cmdRevEvent.object.errMsg.equals("")) {
                ToastUtil.showShort(this, cmdRevEvent.object.errMsg);
                // refused: the old key stays, here and on the server
                hideProgressDialog();
                return;
            }
            // The device accepted the change, so the new password is saved locally before the
            // server is told and the screen closes.
            BLEConfig.PWD = et_new_confirm.getText().toString();
            requestModifyPassword();
            hideProgressDialog();
            finish();

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from EventBus and cancels the timer, so no reply or timeout reaches a
        // destroyed activity.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (timerTask != null
        ) {
            timerTask.cancel();
            timerTask = null;
        }
    }
}
