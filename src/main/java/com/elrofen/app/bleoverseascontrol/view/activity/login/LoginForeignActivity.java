/*
 * Signs in an overseas account with email and password and routes to registration or password
 * recovery. Tapping login checks the fields, shows a loading dialog, sends the URL-encoded email
 * and password through ForeignHttpManager and waits for a callback. On success it stores the user
 * name and a "login" state in SharedPreferences, uploads the push device id and opens
 * MainActivity. Permissions are requested as a chain: read-phone-state first, then read/write
 * storage. Refusing either one ends the screen.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.policy.http.ForeignHttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetDeviceIdBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnRequestBack;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.util.ValidatorUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.main.MainActivity;
import com.elrofen.app.bleoverseascontrol.view.custom.AsteriskPasswordTransformationMethod;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.utils.CheckPermissionUtils;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.utils.StringUtils;
import com.elrofen.baseapp.view.activity.BasePerActivity;
import com.elrofen.baseapp.view.dialog.DialogBgWhite;
import com.elrofen.baseapp.view.dialog.OnBgWhiteDialogListener;

import org.json.JSONObject;

/*******************************************************
 * 文件名称：LoginForeignActivity
 * 模块：登录页
 * 业务描述：境外账号登录/注册/忘记密码
 *******************************************************/
public class LoginForeignActivity extends BasePerActivity implements View.OnClickListener {
    private static final String TAG = "LoginForeignActivity";
    private EditText etLogin;
    private EditText etPassword;
    private TextView tvForget;
    private TextView tvLogin;
    private TextView tvRegister;
    /**
     * Set by showProgressDialog and closed by hideProgressDialog; each show replaces the
     * reference, so a hide closes only the most recent dialog.
     */
    private Dialog loadDialog;

    @Override
    protected void ensureROWPermission() {

    }


    @Override
    protected void findView() {
        etLogin = findViewById(R.id.et_login);
        etPassword = findViewById(R.id.et_password);
        tvForget = findViewById(R.id.tv_forget);
        tvLogin = findViewById(R.id.tv_login);
        tvRegister = findViewById(R.id.tv_register);
    }

    @Override
    protected void initData() {
        // When the password field gains focus, the email is checked first: an empty or malformed
        // address shows a toast and moves focus back to the email field. The password cannot be
        // typed until the address passes ValidatorUtils.isEmail.
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (StringUtils.isEmpty(etLogin.getText().toString())) {
                        ToastUtils.showToastView(LoginForeignActivity.this,
                                getString(R.string.email_enter));
                        etLogin.requestFocus();
                    } else if (!ValidatorUtils.isEmail(etLogin.getText().toString())) {
                        ToastUtils.showToastView(LoginForeignActivity.this,
                                getString(R.string.email_error));
                        etLogin.requestFocus();
                    }
                }
            }
        });
        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    protected int getResId() {
        return R.layout.activity_login_foreign;
    }

    @Override
    protected void initView() {
        // The permission chain starts here. If phone-state permission is missing, only that is
        // requested now and the read/write check continues in ensureReadPhoneStatePermission once
        // it is granted. If it is already held, read/write is checked straight away.
        tvRegister.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvForget.setOnClickListener(this);
        //查看读取手机状态权限
        if (!hasReadPhoneStatePermission()) {
            requestReadPhoneStatePermission();
        } else {
            // 判断读写权限
            if (!hasWriteOrReadPermission()) {
                requestSysWORPermission();
            }
        }
        // This replaces the PasswordTransformationMethod set in initData with the asterisk
        // variant. Whichever of initData or initView runs later decides how the password is
        // masked.
        etPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register:
                // Registration finishes this screen, so Back from there does not return here. The
                // forgot-password branch below keeps this screen on the stack.
                startActivity(new Intent(LoginForeignActivity.this, RegisterForeignActivity.class));
                finish();
                break;
            case R.id.tv_login:
                // Checks run in order: email empty, password empty, then password format via
                // ValidatorUtils.isPwd. The first failure shows its toast and returns without a
                // request. Only emptiness of the email is checked here; its format is checked by
                // the password focus listener.
                if (StringUtils.isEmpty(etLogin.getText().toString())) {
                    ToastUtils.showToastView(LoginForeignActivity.this, getString(R.string.email_enter));
                    return;
                } else {
                    if (StringUtils.isEmpty(etPassword.getText().toString())) {
                        ToastUtils.showToastView(LoginForeignActivity.this, getString(R.string.pwd_enter));
                        return;
                    } else {
                        if (!ValidatorUtils.isPwd(etPassword.getText().toString())) {
                            ToastUtils.showToastView(LoginForeignActivity.this, getString(R.string.pwd_err));
                            return;
                        } else {
                            requestEmailLogin();
                        }
                    }
                }
                break;
            case R.id.tv_forget:
                Intent intent = new Intent(LoginForeignActivity.this, ChangePwdActivity.class);
                // The extra key "password" with value "forget" is handed to ChangePwdActivity.
                intent.putExtra("password", "forget");
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void refuseROWPermission() {
        // A refused read/write permission shows a toast and closes the login screen.
        ToastUtils.showToastView(this, getString(R.string.refuse_row_permission));
        finish();
    }

    @Override
    protected void showRequestROWPermissionDialog() {
        // Confirm opens the system permission settings and leaves this screen open. Cancel
        // finishes the activity.
        DialogBgWhite dialogBgWhite =
                new DialogBgWhite(this, "Warning",
                        "App need to Read_Or_Write Permission，Click \"Confirm\"enter system permission set view.",
                        true);
        dialogBgWhite.setOnDialogListener(new OnBgWhiteDialogListener() {
            @Override
            public void onConfirm(boolean isCheck) {
                //跳转到系统权限设置界面
                CheckPermissionUtils.requestJumpToPermissionSetView(LoginForeignActivity.this);
            }

            @Override
            public void onCancel(boolean isCheck) {
                finish();
            }
        });
        dialogBgWhite.show();
    }

    @Override
    protected void ensureReadPhoneStatePermission() {
        //读写权限
        if (!hasWriteOrReadPermission()) {
            requestSysWORPermission();
        }
    }

    @Override
    protected void refuseReadPhoneStatePermission() {
        // Refusing phone-state permission shows the same refusal text as read/write and also
        // closes the screen.
        ToastUtils.showToastView(this, getString(R.string.refuse_row_permission));
        finish();
    }


    /*********************************************************
     * 方法描述：境外登录请求
     ********************************************************/
    private void requestEmailLogin() {
        // The dialog opened here is closed in both backSuccess and backFailed, so it does not stay
        // up after the request ends.
        showProgressDialog(getString(R.string.loading));
        // Each value passes through HttpManager.getUrlEncode before being joined into the
        // "&mail=...&password=..." parameter string.
        ForeignHttpManager.requestHttp(LoginForeignActivity.this, 112,
                "&mail=" + HttpManager.getUrlEncode(etLogin.getText().toString()) +
                        "&password=" + HttpManager.getUrlEncode(
                        etPassword.getText().toString()), new OnRequestBack() {
                    @Override
                    public void backSuccess(JSONObject jsonObject) {
                        hideProgressDialog();
                        // LogoActivity reads "userName" and "login_state" on the next launch to
                        // skip the login screen and to look up stored car data for this user.
                        SharedPreferencesUtils.getInstance(LoginForeignActivity.this).save(
                                "userName", etLogin.getText().toString());
                        SharedPreferencesUtils.getInstance(LoginForeignActivity.this).save(
                                "login_state", "login");
                        // The device id upload is not awaited: MainActivity starts and this screen
                        // finishes whatever that request returns.
                        requestGetDeviceId(
                                PushServiceFactory.getCloudPushService().getDeviceId());
                        Intent intent = new Intent(LoginForeignActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        // finish() does not stop this method, so the guide flag is still written.
                        // It goes from 0 to 1 only when it is still at its default of 0.
                        if ((int) SharedPreferencesUtils.getInstance(LoginForeignActivity.this).getValue("isShowGuide", 0) == 0){
                            SharedPreferencesUtils.getInstance(LoginForeignActivity.this).save("isShowGuide", 1);
                        }
                    }

                    @Override
                    public void backFailed(int errorCode, String errorMsg) {
                        hideProgressDialog();
                        // Only this error code shows the localized register_warn text; every other
                        // code shows the server's errorMsg as is.
                        if (errorCode == 100010) {
                            ToastUtils.showToastView(LoginForeignActivity.this, getString(R.string.register_warn));
                        } else {
                            ToastUtils.showToastView(LoginForeignActivity.this, errorMsg);
                        }
                    }
                });
    }

    /*********************************************************
     * 方法描述：显示圈圈
     ********************************************************/
    public void showProgressDialog(String message) {
        loadDialog = LoadDialog.createLoadingDialog(this, message);
    }

    /*********************************************************
     * 方法描述：隐藏圈圈
     ********************************************************/
    public void hideProgressDialog() {
        LoadDialog.closeDialog(loadDialog);
    }

    /*********************************************************
     * 方法描述：上传至服务器注册推送 deviceId
     ********************************************************/
    private void requestGetDeviceId(String deviceIds) {
        // Success and failure are only logged. For the code checked below, a fresh RSA key is
        // fetched and the same id is sent again. If the RSA fetch fails, nothing further happens.
        HttpManager.requestDeviceId(deviceIds, new OnGetDeviceIdBack() {
            @Override
            public void backSuccess() {
                LogUtils.w(TAG, "post device_id success");
            }

            @Override
            public void backFailed(int errorCode, String errorMessage) {
                LogUtils.i(TAG, "post device_id failed -- " +
                        "errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
                // 密钥失效时重新获取 RSA 后重试
                if (errorCode == 100006) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            // This calls requestGetDeviceId again with the same id, so each
                            // further failure with that code starts another fetch and retry.
                            requestGetDeviceId(deviceIds);
                        }

                        @Override
                        public void backFail(int errorCode, String errorStr) {
                        }
                    });
                }
            }
        });
    }
}
