/*
 * Drives the phone-number login screen, which signs a user in either with a verification code or
 * with a password. Text watchers copy the two input fields into phone and password, and onClick
 * validates them, shows a loading dialog, disables the pressed button and starts an HttpManager
 * request; on failure the callback hides the dialog and re-enables the button. Code login is a
 * chain: requestCheckCode must succeed before requestRegister runs, and both login paths end by
 * saving login_state and posting the push device id. Most requests answer failure codes 100006 and
 * 100009 by fetching the key through MyApplication and resending. A Timer-driven 60-second
 * countdown, guarded by isTimeStart, throttles the get-code button.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnCheckCodeBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetCodeBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetDeviceIdBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetH5UrlBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnPasswordLoginBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnRegisterBack;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.main.MainActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.WebViewActivity;
import com.elrofen.app.bleoverseascontrol.view.custom.AsteriskPasswordTransformationMethod;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.utils.StringUtils;
import com.elrofen.baseapp.utils.ViewUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * 类描述：登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";
    private TextView tvGetCode,tvNoCode,tvLogin,tvLoginPassword,tvAgreement,tvAgreement1;
    private LinearLayout llAgreement;
    private ImageView ivLoginOther,ivNum,ivSelect;
    private TextView tvLoginMsg;
    private View view;
    private TextView tvLoginClick;
    private EditText etPhone,etPhoneCode;
    /**
     * These mirror etPhone and etPhoneCode through the watchers in initData, and stay null until
     * the field is first edited. In code mode password holds the verification code, not a
     * password.
     */
    private String phone , password;

    /**
     * True while the second field takes a password. Only hidePwdModeView sets it, and it decides
     * what the tv_no_code and tv_login clicks do.
     */
    private boolean isPasswordLogin = false;

    /**
     * Decremented on the Timer's thread and read by the runnable it posts to the main thread.
     */
    private int  secondsLeft  = 0;
    private TimerTask task;
    private Timer timer;
    /**
     * Guards both startTimeTask and endTimer, so at most one Timer runs and endTimer only cancels
     * after timer and task have been assigned.
     */
    private boolean isTimeStart = false;
    /**
     * Holds only the dialog from the latest showProgressDialog call, and hideProgressDialog closes
     * that one.
     */
    private Dialog loadDialog;


    @Override
    protected int getResId() {
        return R.layout.activity_login;
    }

    @Override
    protected void beforeInit() {
        SharedPreferencesUtils preferencesUtils =  SharedPreferencesUtils.getInstance(LoginActivity.this);
        // The flag becomes "login" after a successful login, or when the key request returns
        // status 1. Any other value, including the default "logout", starts the key request before
        // the base class's beforeInit.
        String loginState = ((String)preferencesUtils.getValue("login_state", "logout"));
        if (!loginState.equals("login")){
            requestGetRsa();
        }
        super.beforeInit();


    }
    @Override
    protected void findView() {
        etPhone = this.findViewById(R.id.et_phone);
        etPhoneCode = this.findViewById(R.id.et_phone_code);
        tvGetCode = this.findViewById(R.id.tv_get_code);
        tvNoCode = this.findViewById(R.id.tv_no_code);
        tvLogin = this.findViewById(R.id.tv_login);
        tvLoginPassword = this.findViewById(R.id.tv_login_password);
        ivLoginOther = this.findViewById(R.id.iv_login_other);
        tvAgreement = this.findViewById(R.id.tv_agreement);
        tvAgreement1 = this.findViewById(R.id.tv_agreement1);
        ivNum = this.findViewById(R.id.iv_num);
        tvLoginMsg = this.findViewById(R.id.tv_login_msg);
        view = this.findViewById(R.id.view);
        tvLoginClick = this.findViewById(R.id.tv_login_click);
        llAgreement = this.findViewById(R.id.ll_agreement);
        ivSelect = this.findViewById(R.id.iv_select);
    }

    @Override
    protected void initData() {
        SharedPreferencesUtils preferencesUtils =  SharedPreferencesUtils.getInstance(LoginActivity.this);
        // The agreement flag persists across launches. The icon set here must match it, because
        // onClick toggles from the stored value and not from the icon.
        Boolean agreeSelect= (Boolean) preferencesUtils.getValue("agree_select", false);
        if(agreeSelect){
            ivSelect.setImageResource(R.mipmap.selected);
        }else{
            ivSelect.setImageResource(R.mipmap.unselect);
        }
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so onClick and the request methods can read phone without
                // touching the view.
                phone = etPhone.getText().toString();
            }
        });
        etPhoneCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // In code mode this is the code that requestCheckCode sends; in password mode it
                // is what requestPasswordLogin sends.
                password = etPhoneCode.getText().toString();
            }
        });
    }

    @Override
    protected void initView() {
        tvGetCode.setOnClickListener(this);
        tvNoCode.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvLoginPassword.setOnClickListener(this);
        ivLoginOther.setOnClickListener(this);
        ivNum.setOnClickListener(this);
        tvAgreement.setOnClickListener(this);
        tvAgreement1.setOnClickListener(this);
        ivSelect.setOnClickListener(this);
        llAgreement.setOnClickListener(this);
        // The check keeps a second call from registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // Every launch starts in code-login mode.
        hidePwdModeView(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.i(TAG,"onPause");
        // Stops the countdown when the screen is left. onResume then resets the button, so a
        // countdown does not survive a pause.
        endTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.i(TAG,"onResume");
        // Each resume returns the get-code button to its idle, clickable state and zeroes the
        // countdown.
        endTimer();
        secondsLeft = 0;
        tvGetCode.setText(R.string.tv_get_code);
        tvGetCode.setClickable(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_get_code:
                if (StringUtils.isEmpty(phone)){
                    ToastUtils.showToastView(LoginActivity.this,getResources().getString(R.string.et_phone));
                    return;
                }
                // Lengths of 12 or more are rejected and anything shorter passes: an 11-digit
                // number is sent, a 12-digit one is not.
                if (phone.length() >= 12){
                    ToastUtils.showToastView(LoginActivity.this,getString(R.string.et_ture_phone));
                    return;
                }
                showProgressDialog(getString(R.string.geting_code));
                requestGetCode();
                // It stays disabled until a failure callback or the end of the countdown
                // re-enables it.
                tvGetCode.setClickable(false);
                break;
            case R.id.tv_no_code:
                endTimer();
                // In password mode the link opens ChangePwdActivity with the extra
                // password=forget. In code mode it loads the checkCode web page.
                if (isPasswordLogin){
                    Intent intent = new Intent(LoginActivity.this, ChangePwdActivity.class);
                    intent.putExtra("password","forget");
                    startActivity(intent);

                }else{
                    MyApplication.h5Key = "checkCode";
                    requestGetH5Url();
                }
                break;
            case R.id.tv_login_password:
                endTimer();
                // Both fields are cleared on each mode switch. setText fires the watchers, so
                // phone and password become empty strings as well.
                etPhoneCode.setText("");
                etPhone.setText("");
                if (isPasswordLogin){
                    hidePwdModeView(true);
                }else{
                    hidePwdModeView(false);
                }
                break;
            case R.id.tv_login:
                endTimer();
                // The modes differ in their warning text, and only code mode also requires the
                // agreement box.
                if (isPasswordLogin){
                    if (StringUtils.isEmpty(password) || StringUtils.isEmpty(phone)){
                        ToastUtils.showToastView(LoginActivity.this,getString(R.string.warn_pwd));
                        return;
                    }
                    // A password with any space in it is rejected before anything is sent.
                    if (password.contains(" ")){
                        ToastUtils.showToastView(LoginActivity.this,getString(R.string.pwd_not_space));
                        return;
                    }
                    showProgressDialog(getString(R.string.logining));
                    requestPasswordLogin();
                }else{
                    if (StringUtils.isEmpty(phone) || StringUtils.isEmpty(password)){
                        ToastUtils.showToastView(LoginActivity.this,getString(R.string.warn_code));
                        return;
                    }
                    SharedPreferencesUtils preferencesUtils =  SharedPreferencesUtils.getInstance(LoginActivity.this);
                    Boolean agreeSelect= (Boolean) preferencesUtils.getValue("agree_select", false);
                    // The stored flag is read here, not the icon, so a box ticked on an earlier
                    // launch still counts.
                    if(!agreeSelect){
                        ToastUtils.showToastView(LoginActivity.this,getString(R.string.agree_select));
                        return;
                    }
                    showProgressDialog(getString(R.string.logining));
                    requestCheckCode();
                }
                // Reached only after validation passes. The button stays disabled until a failure
                // callback re-enables it or a success leaves the screen.
                tvLogin.setClickable(false);
                break;
            case R.id.iv_login_other:
                // The tap is only logged and starts no request.
                LogUtils.i(TAG, "发生点击事件，点击其他登录方式");
                break;
            case R.id.tv_agreement:
                // The two agreement links differ only in the h5Key they set before the web page
                // URL is requested.
                MyApplication.h5Key = "userAgreement";
                requestGetH5Url();
                break;
            case R.id.tv_agreement1:
                MyApplication.h5Key = "privacyPolicy";
                requestGetH5Url();
                break;
            // The icon and its row share one toggle.
            case R.id.iv_select:
            case R.id.ll_agreement:
                // Flips the stored flag and the icon together, so the choice outlives the
                // activity.
                SharedPreferencesUtils preferencesUtils =  SharedPreferencesUtils.getInstance(LoginActivity.this);
                Boolean agreeSelect= (Boolean) preferencesUtils.getValue("agree_select", false);
                if(agreeSelect){
                    ivSelect.setImageResource(R.mipmap.unselect);
                    preferencesUtils.save("agree_select",false);
                }else{
                    ivSelect.setImageResource(R.mipmap.selected);
                    preferencesUtils.save("agree_select",true);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.i(TAG,"onDestroy");
        // Cancels the countdown and unregisters from EventBus before the base class is torn down.
        endTimer();
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * 切换登录模式
     * @param isCodeLogin
     */
    private void hidePwdModeView(boolean isCodeLogin){
        // A true argument selects code mode: numeric input shown as plain text, with the get-code
        // button, the agreement row and the hint views visible. Password mode hides those views;
        // tvLoginClick and llAgreement become INVISIBLE and so keep their space.
        if (isCodeLogin){
            tvLoginClick.setVisibility(View.VISIBLE);
            llAgreement.setVisibility(View.VISIBLE);
            tvNoCode.setText(R.string.tv_no_code);
            tvLoginPassword.setText(R.string.tv_login_pwd);
            etPhoneCode.setHint(R.string.et_phone_code);
            etPhoneCode.setInputType(InputType.TYPE_CLASS_NUMBER);
            etPhoneCode.setTransformationMethod(null);
            tvGetCode.setClickable(true);
            ViewUtils.showView(tvLoginMsg);
            ViewUtils.showView(view);
            ViewUtils.showView(tvGetCode);
            isPasswordLogin = false;
        }else{
            tvLoginClick.setVisibility(View.INVISIBLE);
            llAgreement.setVisibility(View.INVISIBLE);
            tvNoCode.setText(R.string.tv_no_pwd);
            tvLoginPassword.setText(R.string.tv_login_code);
            etPhoneCode.setHint(R.string.et_pwd);
            // Both flags sit in separate bits, so adding them gives the same value as combining
            // them with a bitwise OR.
            etPhoneCode.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Each character is masked by the custom asterisk transformation. Code mode removes it
            // by setting null.
            etPhoneCode.setTransformationMethod(new AsteriskPasswordTransformationMethod());
            tvGetCode.setClickable(false);
            ViewUtils.hideView(tvLoginMsg);
            ViewUtils.hideView(view);
            ViewUtils.hideView(tvGetCode);
            isPasswordLogin = true;
        }
    }

    /**
     * 获取RSA公钥
     */
    private void requestGetRsa() {
        HttpManager.requestRsa(new OnGetRsaBack() {
            @Override
            public void backSuccess(int cmd,int status, String publicKey) {
                // Status 1 is handled as an existing session: login_state becomes login,
                // MainActivity opens and the key is copied into MyApplication.publicKey.
                if (status == 1) {
                    SharedPreferencesUtils.getInstance(LoginActivity.this).save("login_state","login");
                    Intent intent =new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    MyApplication.publicKey = publicKey;
                }
                // The key is saved to preferences on every successful response, whatever the
                // status.
                SharedPreferencesUtils.getInstance(LoginActivity.this).save("publicKey",publicKey);
            }
            @Override
            public void backFail(int code, String message) {
                // A failed key fetch is only logged, and the screen stays usable.
                LogUtils.i(TAG,"获取公钥：" + code  + " ," + message);
            }
        });
    }

    /**
     * 获取h5页面地址
     */
    private void requestGetH5Url(){
        // The page kind comes from the static MyApplication.h5Key, not from a parameter. Callers
        // must set it first, and a retry uses whatever value it holds when the retry runs.
        HttpManager.requestGetH5Url(MyApplication.h5Key, new OnGetH5UrlBack() {
            @Override
            public void backSuccess(String url) {
                // The returned address is passed to WebViewActivity as the url extra.
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("url",url);
                startActivity(intent);
            }

            @Override
            public void backFail(int code, String message) {
                LogUtils.i(TAG,"获取h5地址：" + code  + " ," + message);
                // On 100006 and 100009 the request is resent once the new key has arrived. Other
                // codes, and a failed key fetch, reach the user as a toast.
                if (code == 100006 || code == 100009) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            // Each new failure with one of these codes starts another key fetch
                            // and resend.
                            requestGetH5Url();
                        }

                        @Override
                        public void backFail(int code, String message) {
                            ToastUtils.showToastView(LoginActivity.this,message);
                        }
                    });
                }else{
                    ToastUtils.showToastView(LoginActivity.this,message);
                }
            }

        });
    }

    /**
     * 获取验证码
     */
    private void requestGetCode(){

        // Sends the current phone with the fixed arguments "register" and "0".
        HttpManager.requestGetCode(phone, "register", "0", new OnGetCodeBack() {


            @Override
            public void backSuccess() {
                // The countdown starts only after the server accepts the request, so the button
                // stays disabled from the tap to the end of the 60 seconds.
                startTimeTask();
                hideProgressDialog();
            }

            @Override
            public void backFail(int code, String message) {
                LogUtils.i(TAG,"获取验证码失败：" + code  + " ," + message);
                // This does nothing unless a countdown was already running.
                endTimer();
                // While the key is fetched again the progress dialog stays up and the button stays
                // disabled. Any other failure, a failed key fetch too, hides the dialog and
                // re-enables the button.
                if (code == 100006 || code == 100009) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestGetCode();
                        }

                        @Override
                        public void backFail(int code, String message) {
                            hideProgressDialog();
                            tvGetCode.setClickable(true);
                            ToastUtils.showToastView(LoginActivity.this,message);
                        }
                    });
                }else{
                    hideProgressDialog();
                    tvGetCode.setClickable(true);
                    ToastUtils.showToastView(LoginActivity.this,message);
                }
            }
        });

    }

    /**
     * 校验验证码
     */
    private void requestCheckCode(){
        // Sends the code held in password with the same "register" purpose used to request it. On
        // success the progress dialog stays up while requestRegister runs.
        HttpManager.requestCheckCode(phone, "register", password, new OnCheckCodeBack() {
            @Override
            public void backSuccess() {
                //注册
                requestRegister();
            }

            @Override
            public void backFail(int code, String message) {
                LogUtils.i(TAG,"验证验证码失败：" + code +" , " +message);
                if (code == 100006 || code == 100009) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestCheckCode();
                        }

                        @Override
                        public void backFail(int code, String message) {
                            hideProgressDialog();
                            tvLogin.setClickable(true);
                            ToastUtils.showToastView(LoginActivity.this,message);
                        }
                    });
                }else{
                    hideProgressDialog();
                    tvLogin.setClickable(true);
                    ToastUtils.showToastView(LoginActivity.this,message);
                }
            }
        });

    }

    /**
     * 校验密码登录
     */
    private void requestPasswordLogin() {
        HttpManager.requestLoginPassword(phone, password, new OnPasswordLoginBack() {
            @Override
            public void backSuccess() {
                // The session flag and userName are saved before MainActivity starts.
                SharedPreferencesUtils.getInstance(LoginActivity.this).save("login_state","login");
                SharedPreferencesUtils.getInstance(LoginActivity.this).save("userName",phone);
                Intent intent =new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                LogUtils.i(TAG,"设备推送的token：" +PushServiceFactory.getCloudPushService().getDeviceId());
                // The device id request only logs or retries in its callbacks, so the finish that
                // follows does not wait for it.
                requestGetDeviceId( PushServiceFactory.getCloudPushService().getDeviceId());
                finish();
                hideProgressDialog();
            }

            @Override
            public void backFail(int code, String message) {
                LogUtils.i(TAG,"账号密码登录失败：" + code  + " , " + message);
                if (code == 100006 || code == 100009) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestPasswordLogin();
                        }

                        @Override
                        public void backFail(int code, String message) {
                            hideProgressDialog();
                            tvLogin.setClickable(true);
                            ToastUtils.showToastView(LoginActivity.this, message);
                        }
                    });
                }else{
                    hideProgressDialog();
                    tvLogin.setClickable(true);
                    ToastUtils.showToastView(LoginActivity.this, message);
                }
            }
        });

    }

    /**
     * 注册
     */
    private void requestRegister(){
        // Reads both fields directly rather than phone and password. They hold the same text,
        // because the watchers update those fields after each edit.
        HttpManager.requestRegister(etPhone.getText().toString(), etPhoneCode.getText().toString(), new OnRegisterBack() {
            @Override
            public void backSuccess(String type) {
                hideProgressDialog();
                SharedPreferencesUtils.getInstance(LoginActivity.this).save("login_state","login");
                SharedPreferencesUtils.getInstance(LoginActivity.this).save("userName",phone);
                requestGetDeviceId( PushServiceFactory.getCloudPushService().getDeviceId());
                // The returned type picks the next screen: "login" opens MainActivity, and
                // "register" sets DebugInfo.isShowGuide and opens PersonalInfoActivity. Any other
                // value saves the session but opens nothing.
                if (type.equals("login")){
                    Intent intent =new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }else if (type.equals("register")){
                    DebugInfo.isShowGuide = true;
                    Intent intent =new Intent(LoginActivity.this, PersonalInfoActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void backFail(int code, String message) {
                LogUtils.i(TAG,"注册登录失败：" + code  + " , " + message);
                if (code == 100006 || code == 100009) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestRegister();
                        }

                        @Override
                        public void backFail(int code, String message) {
                            hideProgressDialog();
                            tvLogin.setClickable(true);
                            ToastUtils.showToastView(LoginActivity.this,message);
                        }
                    });
                }else{
                    hideProgressDialog();
                    tvLogin.setClickable(true);
                    ToastUtils.showToastView(LoginActivity.this,message);
                }
            }
        });

    }


    /**
     * 开始倒计时
     */
    private void startTimeTask(){
        // Without this guard a second tap would start a second Timer, and secondsLeft would drop
        // twice per second.
        if (isTimeStart){
            return;
        }
        // The first tick runs at once and each tick subtracts one. The button shows 59 straight
        // away, and the tick about 59 seconds later brings it to 0.
        secondsLeft = 60;
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                secondsLeft -= 1;
                LogUtils.i(TAG,"倒计时进度："+secondsLeft);
                // The UI work is posted to a main-looper Handler, because TimerTask.run executes
                // on the Timer's own thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // At zero the countdown stops itself and restores the idle, clickable
                        // button.
                        if (secondsLeft <= 0){
                            endTimer();
                            secondsLeft = 0;
                            tvGetCode.setText(R.string.tv_get_code);
                            tvGetCode.setClickable(true);
                            return;
                        }
                        // get_code is a format string that takes the seconds. Locale.US keeps the
                        // digits ASCII.
                        tvGetCode.setText(String.format(Locale.US,getString(R.string.get_code),secondsLeft));
                    }
                });
            }
        };
        // The flag is set before scheduling, so endTimer can cancel a task that has not run yet.
        isTimeStart = true;
        timer.schedule(task, 0, 1000);
    }

    /**
     * 停止倒计时
     */
    private void endTimer(){
        if (!isTimeStart){
            return;
        }
        // Clearing the flag lets a later startTimeTask create a fresh Timer, since a cancelled
        // Timer cannot be scheduled again.
        isTimeStart = false;
        timer.cancel();
        task.cancel();
    }


    /**
     * 展示Dialog
     */
    public void showProgressDialog(String msg) {
        // Each call creates a new dialog and keeps a reference only to the newest.
        loadDialog = LoadDialog.createLoadingDialog(this, msg);
    }

    /**
     * 关闭dialog
     */
    public void hideProgressDialog() {
        // Closes the dialog created by the latest showProgressDialog call.
        LoadDialog.closeDialog(loadDialog);
    }

    /**
     * Posts the push service device id after a login. Only code 100006 triggers a key fetch and
     * resend, and a failed key fetch is silently ignored.
     */
    private void requestGetDeviceId(final String deviceIds) {
        LogUtils.w(TAG, "post device_id success" +deviceIds);
        HttpManager.requestDeviceId(deviceIds, new OnGetDeviceIdBack() {
            @Override
            public void backSuccess() {
                LogUtils.w(TAG, "post device_id success" );
            }
            @Override
            public void backFailed(int code, String message) {
                LogUtils.i(TAG,"post device_id failed -- errorcode:" + code  + " -- errorMessage:" + message);
                if (code == 100006) {

                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestGetDeviceId(deviceIds);
                        }

                        @Override
                        public void backFail(int code, String message) {

                        }
                    });
                }

            }
        });
    }



}
