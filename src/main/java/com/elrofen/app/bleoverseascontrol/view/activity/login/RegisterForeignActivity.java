/*
 * Runs the overseas email sign-up screen. The user enters an email, requests a code, then enters
 * the code and a password, accepts the agreement and picks a region; the code is then checked, the
 * account created and the user logged in. onClick validates input and starts each flow, and the
 * server calls chain through callbacks, each step starting only when the one before succeeds. A
 * countdown on the send button runs on a Timer whose ticks post to the main thread, sharing
 * secondsLeft and isTimeStart with stopTask. The agreement checkbox state is kept in
 * SharedPreferences under "agree_select", not in a field.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.CountryBean;
import com.elrofen.app.bleoverseascontrol.policy.http.ForeignHttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetDeviceIdBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetH5UrlBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnRequestBack;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.util.ValidatorUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.WebViewActivity;
import com.elrofen.app.bleoverseascontrol.view.custom.AsteriskPasswordTransformationMethod;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.utils.CheckPermissionUtils;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.utils.StringUtils;
import com.elrofen.baseapp.view.activity.BasePerActivity;
import com.elrofen.baseapp.view.dialog.DialogBgWhite;
import com.elrofen.baseapp.view.dialog.OnBgWhiteDialogListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 海外注册界面
 */
public class RegisterForeignActivity extends BasePerActivity implements View.OnClickListener{

    private static final String TAG = "RegisterForeignActivity";
    private EditText etCode;
    private EditText etRegister;
    private EditText etPassword;
    private TextView tvSend;
    private TextView tvRegister;
    private TextView tvLogin;

    private LinearLayout llRegion;
    private TextView tvRegion;

    /**
     * Set to true only in onActivityResult when a region comes back. tv_register refuses to go on
     * while it is false, so each new instance of this screen needs a region pick.
     */
    private boolean hasSelect = false;

    /**
     * Created anew in each startTask, because a java.util.Timer cannot schedule again after
     * cancel. stopTask cancels both this and task.
     */
    private Timer timer;
    private TimerTask task;
    private int secondsLeft = 60; //显示的时间
    private boolean isTimeStart = false; //计时是否开启

    /**
     * Holds only the most recently created loading dialog. showProgressDialog replaces the
     * reference, so hideProgressDialog closes just that one.
     */
    private Dialog loadDialog;

    /**
     * Region returned by RegionSelectActivity. Its English name is shown in tvRegion, and its name
     * and id are sent with the registration.
     */
    private CountryBean bean;

    private ImageView ivSelect;
    private LinearLayout llSelect;
    private TextView tvAgreement;
    private TextView tvAgreement1;

    @Override
    protected void findView() {
        etCode = findViewById(R.id.et_code);
        etPassword = findViewById(R.id.et_password);
        etRegister = findViewById(R.id.et_register);
        tvSend = findViewById(R.id.tv_send);
        tvRegister = findViewById(R.id.tv_register);
        tvLogin = findViewById(R.id.tv_login);

        llRegion = findViewById(R.id.ll_region);
        tvRegion = findViewById(R.id.tv_region);

        ivSelect = findViewById(R.id.iv_select);
        llSelect = findViewById(R.id.ll_select);
        tvAgreement = findViewById(R.id.tv_agreement);
        tvAgreement1 = findViewById(R.id.tv_agreement1);
    }

    @Override
    protected void initData() {
        // The icon reflects the persisted "agree_select" flag, which defaults to false when the
        // key is absent, so a choice saved on an earlier visit shows again.
        if ((Boolean) SharedPreferencesUtils.getInstance(RegisterForeignActivity.this).getValue("agree_select", false)){
            ivSelect.setImageResource(R.mipmap.selected);
        }else {
            ivSelect.setImageResource(R.mipmap.unselect);
        }
    }

    @Override
    protected void initView() {
        // Every clickable view is routed to this activity's onClick, which switches on the view
        // id.
        tvSend.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        llRegion.setOnClickListener(this);
        ivSelect.setOnClickListener(this);
        llSelect.setOnClickListener(this);
        tvAgreement1.setOnClickListener(this);
        tvAgreement.setOnClickListener(this);

        //请求权限
        if (!hasReadPhoneStatePermission()){
            // Permissions are asked one at a time: phone state first, and storage here only when
            // phone state is already held. Otherwise storage is requested from
            // ensureReadPhoneStatePermission once the phone state grant arrives.
            requestReadPhoneStatePermission();
        }else if (!hasWriteOrReadPermission()){
            requestSysWORPermission();
        }

        //将密码替换为*
        etPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());
    }

    @Override
    protected int getResId() {
        return R.layout.activity_register_foreign;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The icon and its row flip the same persisted flag. Each reads the stored value,
            // shows the opposite icon and saves the opposite value, so a tap on either toggles it.
            case R.id.iv_select:
                Boolean select = (Boolean) SharedPreferencesUtils.getInstance(RegisterForeignActivity.this).getValue("agree_select",false);
                if (select){
                    ivSelect.setImageResource(R.mipmap.unselect);
                    SharedPreferencesUtils.getInstance(RegisterForeignActivity.this).save("agree_select",false);
                }else {
                    ivSelect.setImageResource(R.mipmap.selected);
                    SharedPreferencesUtils.getInstance(RegisterForeignActivity.this).save("agree_select",true);
                }
                break;
            case R.id.ll_select:
                Boolean select1 = (Boolean) SharedPreferencesUtils.getInstance(RegisterForeignActivity.this).getValue("agree_select",false);
                if (select1){
                    ivSelect.setImageResource(R.mipmap.unselect);
                    SharedPreferencesUtils.getInstance(RegisterForeignActivity.this).save("agree_select",false);
                }else {
                    ivSelect.setImageResource(R.mipmap.selected);
                    SharedPreferencesUtils.getInstance(RegisterForeignActivity.this).save("agree_select",true);
                }
                break;
            case R.id.tv_agreement:
                // The page key goes into the static MyApplication.h5Key first, because
                // requestGetH5Url reads it from there rather than taking a parameter.
                MyApplication.h5Key = "userAgreement";
                requestGetH5Url();
                break;
            case R.id.tv_agreement1:
                MyApplication.h5Key = "privacyPolicy";
                requestGetH5Url();
                break;
            case R.id.tv_send:
                // The code is sent only for a non-empty address that passes
                // ValidatorUtils.isEmail. The first failing check shows its toast and returns.
                if (StringUtils.isEmpty(etRegister.getText().toString())){
                    ToastUtils.showToastView(RegisterForeignActivity.this,getString(R.string.email_empty));
                    return;
                }
                if (!ValidatorUtils.isEmail(etRegister.getText().toString())){
                    ToastUtils.showToastView(RegisterForeignActivity.this,getString(R.string.email_error));
                    return;
                }
                requestEmailCode();
                break;
            case R.id.tv_register:
                // Checks run in a fixed order: email, code, password presence, password format,
                // agreement, region. Only the first failure is reported.
                if (StringUtils.isEmpty(etRegister.getText().toString())){
                    ToastUtils.showToastView(RegisterForeignActivity.this,getString(R.string.email_empty));
                    return;
                }
                if (StringUtils.isEmpty(etCode.getText().toString())){
                    ToastUtils.showToastView(RegisterForeignActivity.this,getString(R.string.code_empty));
                    return;
                }
                if (StringUtils.isEmpty(etPassword.getText().toString())){
                    ToastUtils.showToastView(RegisterForeignActivity.this,getString(R.string.pwd_empty));
                    return;
                }

                //判断密码格式是否正确
                if (!ValidatorUtils.isPwd(etPassword.getText().toString())){
                    ToastUtils.showToastView(RegisterForeignActivity.this,getString(R.string.pwd_error));
                    return;
                }

                //判断是否同意用户协议
                if (!(Boolean) SharedPreferencesUtils.getInstance(RegisterForeignActivity.this).getValue("agree_select",false)){
                    ToastUtils.showToastView(RegisterForeignActivity.this,getString(R.string.agree_select));
                    return;
                }

                // When every check passes, the chain starts: requestEmailCheck, then
                // requestEmailRegister, then requestEmailLogin.
                if (hasSelect){
                    requestEmailCheck();
                }else {
                    ToastUtils.showToastView(RegisterForeignActivity.this,getString(R.string.select_region));
                }
                break;
            case R.id.ll_region:
                // Request code 1 is the value onActivityResult matches to read the chosen region.
                startActivityForResult(new Intent(RegisterForeignActivity.this,RegionSelectActivity.class),1);
                break;
            case R.id.tv_login:
                // Finishing after the switch keeps this screen from staying beneath the login
                // screen in the back stack.
                startActivity(new Intent(RegisterForeignActivity.this,LoginForeignActivity.class));
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as backing out of the region list, leave hasSelect,
        // bean and the label unchanged.
        if (resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 1:
                    if (data != null){
                        hasSelect = true;
                        // The region arrives as the "region" extra, cast to CountryBean.
                        bean = (CountryBean) data.getExtras().get("region");
                        tvRegion.setText(bean.getName_en());
                    }
                    break;
            }
        }
    }

    private void startTask(){
        // A countdown that is already running is left alone, so a second successful code request
        // does not reset it to 60.
        if (isTimeStart){
            return;
        }

        secondsLeft = 60;
        timer = new Timer();
        // Each tick runs off the main thread and decrements secondsLeft, then posts the UI update to
        // the main looper. With a delay of 0 and a period of 1000 ms, the first tick runs at once,
        // so the label starts at 59s. It shows 0s on the 61st tick and stops on the 62nd, when
        // secondsLeft is -1.
        task = new TimerTask() {
            @Override
            public void run() {
                secondsLeft--;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (secondsLeft < 0){
                            stopTask();
                            tvSend.setText(R.string.send);
                        }else {
                            tvSend.setText(secondsLeft+"s");
                        }
                    }
                });
            }
        };
        // Set before scheduling, so stopTask, when the final tick calls it, sees the countdown as
        // running and cancels it.
        isTimeStart = true;
        timer.schedule(task,0,1000);
    }

    private void stopTask(){
        // Returning when no countdown is running makes repeat calls harmless. One example is
        // onDestroy after the countdown ended on its own. Another is onDestroy before any code was
        // sent, while timer and task are still null.
        if (!isTimeStart){
            return;
        }

        isTimeStart = false;
        timer.cancel();
        task.cancel();
    }


    @Override
    protected void refuseROWPermission() {
        // Refusing storage permission shows a toast and ends the screen, so registration cannot go
        // on without it.
        ToastUtils.showToastView(this,getString(R.string.refuse_row_permission));
        finish();
    }

    @Override
    protected void ensureROWPermission() {

    }

    @Override
    protected void showRequestROWPermissionDialog() {
        // Confirm sends the user to the system permission settings and leaves this screen open.
        // Cancel finishes the screen.
        DialogBgWhite dialog = new DialogBgWhite(RegisterForeignActivity.this,"Warning","App need to Read_Or_Write Permission，Click \"Confirm\"" +
                "enter system permission set view.",true);
        dialog.setOnDialogListener(new OnBgWhiteDialogListener() {
            @Override
            public void onConfirm(boolean cancel) {
                CheckPermissionUtils.requestJumpToPermissionSetView(RegisterForeignActivity.this);
            }

            @Override
            public void onCancel(boolean confirm) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void ensureReadPhoneStatePermission() {
        //请求权限
        if (!hasWriteOrReadPermission()){
            // Once phone state is granted, storage is asked for next if it is still missing, which
            // completes the order begun in initView.
            requestSysWORPermission();
        }
    }

    @Override
    protected void refuseReadPhoneStatePermission() {
        // Refusing phone state ends the screen with the same message a storage refusal shows.
        ToastUtils.showToastView(this,getString(R.string.refuse_row_permission));
        finish();
    }


    private void requestEmailCode(){
        // The address and the fixed domain "register" are URL-encoded into an "&key=value" string
        // for request 408. On success the dialog closes and the countdown starts. On failure the
        // server message is shown and the button keeps its text.
        showProgressDialog(getString(R.string.loading));
        ForeignHttpManager.requestHttp(this, 408, "&mail=" + HttpManager.getUrlEncode(etRegister.getText().toString())
                + "&domain=" + HttpManager.getUrlEncode("register"), new OnRequestBack() {
            @Override
            public void backSuccess(JSONObject result) {
                hideProgressDialog();
                startTask();
            }

            @Override
            public void backFailed(int errorcode, String message) {
                hideProgressDialog();
                ToastUtils.showToastView(RegisterForeignActivity.this,message);
            }
        });
    }

    private void requestEmailCheck(){
        // Verifies the code for the same address and domain. Success leaves the loading dialog
        // open and goes straight to requestEmailRegister, so one dialog covers the whole chain
        // until requestEmailLogin or a failure closes it.
        showProgressDialog(getString(R.string.loading));
        ForeignHttpManager.requestHttp(this, 409, "&mail=" + HttpManager.getUrlEncode(etRegister.getText().toString())
                + "&domain=" + HttpManager.getUrlEncode("register") + "&code=" + HttpManager.getUrlEncode(etCode.getText().toString())
                , new OnRequestBack() {
            @Override
            public void backSuccess(JSONObject result) {
                requestEmailRegister();
            }

            @Override
            public void backFailed(int errorcode, String message) {
                hideProgressDialog();
                ToastUtils.showToastView(RegisterForeignActivity.this,message);
            }
        });
    }

    private void requestEmailRegister(){
        // With a region bean, the chosen English name and id are sent. Without one, the fixed pair
        // "United States" and "140" is sent instead.
        ForeignHttpManager.requestHttp(this, 111, bean != null ? "&mail=" + HttpManager.getUrlEncode(etRegister.getText().toString()) + "&code="
                + HttpManager.getUrlEncode(etCode.getText().toString()) + "&password="
                + HttpManager.getUrlEncode(etPassword.getText().toString()) + "&region="
                + HttpManager.getUrlEncode(bean.getName_en()) + "&country_id=" + HttpManager.getUrlEncode(bean.getId())
                : "&mail=" + HttpManager.getUrlEncode(etRegister.getText().toString()) + "&code="
                + HttpManager.getUrlEncode(etCode.getText().toString()) + "&password="
                + HttpManager.getUrlEncode(etPassword.getText().toString()) + "&region="
                + HttpManager.getUrlEncode("United States") + "&country_id=" + HttpManager.getUrlEncode("140")
                , new OnRequestBack() {
            @Override
            public void backSuccess(JSONObject result) {
                requestEmailLogin();
            }

            @Override
            public void backFailed(int errorcode, String message) {
                hideProgressDialog();
                ToastUtils.showToastView(RegisterForeignActivity.this,message);
            }
        });
    }


    private void requestEmailLogin(){
        // Logs in with the email and password just registered, so the user does not have to sign
        // in by hand.
        ForeignHttpManager.requestHttp(this, 112, "&mail=" + HttpManager.getUrlEncode(etRegister.getText().toString())
                + "&password=" + HttpManager.getUrlEncode(etPassword.getText().toString()), new OnRequestBack() {
            @Override
            public void backSuccess(JSONObject result) {
                hideProgressDialog();
                // Persists the email under "userName" and the value "login" under "login_state"
                // before leaving the screen.
                SharedPreferencesUtils.getInstance(RegisterForeignActivity.this).save("userName",etRegister.getText().toString());
                SharedPreferencesUtils.getInstance(RegisterForeignActivity.this).save("login_state","login");
                // The push device id from PushServiceFactory is submitted in the background, and
                // its result does not affect navigation.
                requestGetDeviceId(PushServiceFactory.getCloudPushService().getDeviceId());//提交阿里的推送deviceid
                Intent intent = new Intent(RegisterForeignActivity.this, PersonalInfoActivity.class);
                startActivity(intent);
                // finish() only schedules the close, so the isShowGuide save below still runs.
                finish();
                SharedPreferencesUtils.getInstance(RegisterForeignActivity.this).save("isShowGuide", 1);
            }

            @Override
            public void backFailed(int errorcode, String message) {
                hideProgressDialog();
                // Code 100010 shows the app's own register_retry text instead of the server
                // message. Every other code shows the server message.
                if (errorcode == 100010) {
                    ToastUtils.showToastView(RegisterForeignActivity.this, getString(R.string.register_retry));
                } else {
                    ToastUtils.showToastView(RegisterForeignActivity.this, message);
                }
            }
        });
    }



    public void showProgressDialog(String msg) {
        // Each call creates a new dialog through LoadDialog and keeps only its reference.
        loadDialog = LoadDialog.createLoadingDialog(this,msg);
    }

    public void hideProgressDialog() {
        LoadDialog.closeDialog(loadDialog);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //停止计时
        stopTask();
        hideProgressDialog();
    }

    /**
     * 提交deviceid
     *
     * @param deviceid
     */
    private void requestGetDeviceId(final String deviceid) {
        // A failure with 100006 calls MyApplication.requestGetRsa and, once that succeeds, submits
        // the same id again. Other codes are only logged, and a failed refresh does nothing.
        HttpManager.requestDeviceId(deviceid, new OnGetDeviceIdBack() {
            @Override
            public void backSuccess() {
                LogUtils.w(TAG, "post device_id success");
            }

            @Override
            public void backFailed(int errorcode, String message) {
                LogUtils.i(TAG, "post device_id failed -- errorcode:" + errorcode + " -- errorMessage:" + message);
                if (errorcode == 100006) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestGetDeviceId(deviceid);
                        }

                        @Override
                        public void backFail(int errorcode, String errormsg) {

                        }
                    });
                }
            }
        });
    }


    /**
     * 请求获取h5页面url
     */
    private void requestGetH5Url() {
        // The page key is read from the static MyApplication.h5Key on every call, including
        // retries. A later agreement click before a retry changes which page the retry fetches.
        HttpManager.requestGetH5Url(MyApplication.h5Key, new OnGetH5UrlBack() {
            @Override
            public void backSuccess(String url) {

                Intent intent = new Intent(RegisterForeignActivity.this, WebViewActivity.class);
                // The fetched address is passed to WebViewActivity as the "url" extra.
                intent.putExtra("url", url);
                startActivity(intent);
            }

            @Override
            public void backFail(int errorcode, String errormsg) {
                LogUtils.i(TAG, "获取h5地址：" + errorcode + " ," + errormsg);
                // Both 100006 and 100009 refresh through requestGetRsa and repeat the request.
                // Every other code, and a failed refresh, is shown to the user as a toast.
                if (errorcode == 100006 || errorcode == 100009) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            //请求h5页面url
                            requestGetH5Url();
                        }

                        @Override
                        public void backFail(int errorcode, String errormsg) {
                            ToastUtils.showToastView(RegisterForeignActivity.this, errormsg);
                        }
                    });
                } else
                    ToastUtils.showToastView(RegisterForeignActivity.this,errormsg);
            }
        });
    }
}
