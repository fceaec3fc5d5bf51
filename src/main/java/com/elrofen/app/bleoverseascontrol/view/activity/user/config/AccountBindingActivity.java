/*
 * Binds a phone number or an email address to the account, chosen by AccountData.VIEW_TYPE, which
 * AccountManagerActivity sets before starting this screen. The user enters the address and taps
 * Send code, which requests a code with the purpose "bind". An Enter typed at the end of the code
 * field sends the code for checking, and Confirm sends address and code to
 * UserHttpManager.requestBindMobile. On success the new value is written into AccountData.info and
 * the screen closes. Each of the three requests, on code 100006 or 100009, fetches a new RSA key
 * and then repeats itself with the current mobile and code fields.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.PersonalInfo;
import com.elrofen.app.bleoverseascontrol.data.AccountData;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.UserHttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnCheckCodeBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetCodeBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.user.OnBindMobileBack;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.StringUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;

/**
 * 账号绑定修改
 *
 */

public class AccountBindingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag for request failures.
     */
    private static final String TAG = "AccountBindingActivity";

    private ImageView ivBack;// 返回
    private TextView tvTitle;

    /**
     * Holds a phone number or an email, as showViewContent sets it up; the mobile field below
     * stores either one.
     */
    private EditText etMobile;
    private EditText etCode;
    private TextView tvSendCode;// 发送验证码
    /**
     * Clickable from the moment initView gives it a listener, since setting a click listener makes
     * a view clickable; a failed code check turns that off and only a later successful check turns
     * it back on.
     */
    private TextView tvConfirm;// 确认

    /**
     * Taken from the fields when Send code or Confirm is tapped, or when a field ends with Enter.
     * Confirm shows the warning instead of binding while either is empty.
     */
    private String mobile;
    /**
     * requestCheckCode and requestBindMobile send it as it stood when it was last read.
     */
    private String code;

    @Override
    protected int getResId() {
        // One layout serves both the phone and the email version; showViewContent adapts it.
        return R.layout.activity_account_binding;
    }

    @Override
    protected void findView() {
        // Fields must be set before initData adds the watchers and initView the listeners.
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        etCode = findViewById(R.id.et_code);
        etMobile = findViewById(R.id.et_mobile);
        tvSendCode = findViewById(R.id.tv_send_code);
        tvConfirm = findViewById(R.id.tv_confirm);

    }

    @Override
    protected void initData() {
        // A trailing newline is treated as Enter: every \r and \n is stripped, the text is stored
        // as mobile and focus moves to the code field.
        etMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (etMobile.getText().toString().endsWith("\n")) {
                    etMobile.setEnabled(false);
                    // setText here runs afterTextChanged again; the stripped text no longer ends
                    // in a newline, so that nested call stops without acting.
                    etMobile.setText(etMobile.getText().toString().replace("\r", "").replace("\n", ""));
                    etMobile.setEnabled(true);
                    // Apart from the button taps, this is the only place mobile is taken from the
                    // field, not on each keystroke.
                    mobile = etMobile.getText().toString();
                    etCode.requestFocus();
                    etCode.invalidate();
                }
            }
        });
        // Same Enter handling for the code, but instead of moving focus it sends the code straight
        // to requestCheckCode, with whatever mobile was last stored.
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (etCode.getText().toString().endsWith("\n")) {
                    etCode.setEnabled(false);
                    etCode.setText(etCode.getText().toString().replace("\r", "").replace("\n", ""));
                    etCode.setEnabled(true);
                    code = etCode.getText().toString();
                    // If mobile was never stored, with no Enter in that field and no tap yet, it
                    // is still null when the check is sent.
                    requestCheckCode();
                }
            }
        });
    }

    @Override
    protected void initView() {
        ivBack.setOnClickListener(this);
        tvSendCode.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);

        // Title, hint and keyboard type are fixed once from VIEW_TYPE; a change to it while this
        // screen is open has no effect here.
        showViewContent();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;

            case R.id.tv_send_code:
                // Send code takes the address as typed, with no empty check here.
                mobile = etMobile.getText().toString();
                requestSendCode();
                break;

            case R.id.tv_confirm:
                mobile = etMobile.getText().toString();
                code = etCode.getText().toString();
                // An empty address or code stops the bind with the warn_code message.
                if(StringUtils.isEmpty(mobile) || StringUtils.isEmpty(code)){
                    ToastUtils.showToastView(this, getString(R.string.warn_code));
                    return;
                }
                requestBindMobile();
                break;

        }
    }

    // 设置显示内容
    private void showViewContent(){
        // VIEW_MOBILE gives the phone title, hint and phone keypad; any other value, VIEW_EMAIL
        // included, gives the email setup.
        if(AccountData.VIEW_TYPE == AccountData.VIEW_MOBILE){
            tvTitle.setText(R.string.mobile_bind);
            etMobile.setHint(R.string.mobile);
            etMobile.setInputType(InputType.TYPE_CLASS_PHONE);
        }else{
            tvTitle.setText(R.string.email_bind);
            etMobile.setHint(R.string.email);
            etMobile.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    // 发送验证码
    private void requestSendCode(){
        // The "bind" purpose matches the one requestCheckCode sends for the same address.
        HttpManager.requestGetCode(mobile, "bind", "0", new OnGetCodeBack() {
            @Override
            public void backSuccess() {
                // Success is only logged; no timer or screen change follows.
                LogUtils.i(TAG, "获取验证码成功");
            }

            @Override
            public void backFail(int code, String msg) {
                LogUtils.i(TAG, "获取验证码失败："+code+" ," + msg);
                // A 100006 or 100009 reply fetches a new RSA key and then sends the code request again.
                if(code == 100006 || code == 100009){
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int codeRsa, int status, String publicKey) {
                            requestSendCode();
                        }

                        @Override
                        public void backFail(int codeRsa, String msgRsa) {
                            // A failed key fetch shows its own message and ends the retry chain.
                            ToastUtils.showToastView(AccountBindingActivity.this, msgRsa);
                        }
                    });
                }else {
                    ToastUtils.showToastView(AccountBindingActivity.this, msg);
                }
            }
        });
    }

    // 验证验证码
    private void requestCheckCode(){
        // Sends the address and code stored at the last Enter or tap; its only effect on this
        // screen is the clickable state of Confirm.
        HttpManager.requestCheckCode(mobile, "bind", code, new OnCheckCodeBack() {
            @Override
            public void backSuccess() {
                tvConfirm.setClickable(true);
            }

            @Override
            public void backFail(int code, String msg) {
                LogUtils.i(TAG, "验证验证码失败："+code+" ," + msg);
                tvConfirm.setClickable(false);
                // Confirm is already off while the key is refreshed; a later successful check
                // turns it on.
                if(code == 100006 || code == 100009){
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int codeRsa, int status, String publicKey) {
                            requestCheckCode();
                        }

                        @Override
                        public void backFail(int codeRsa, String msgRsa) {
                            ToastUtils.showToastView(AccountBindingActivity.this, msgRsa);
                        }
                    });
                }else {
                    ToastUtils.showToastView(AccountBindingActivity.this, msg);
                }
            }
        });
    }

    // 绑定手机号
    private void requestBindMobile(){
        UserHttpManager.requestBindMobile(mobile, code, new OnBindMobileBack() {
            @Override
            public void backSuccess() {
                // The local copy is updated so AccountManagerActivity shows the new value in
                // onResume; it is still null while the account's info has not loaded.
                if (AccountData.info == null) {
                    // A blank PersonalInfo is made here so the new value has somewhere to go.
                    AccountData.info = new PersonalInfo();
                }
                // VIEW_TYPE decides again, as in showViewContent, which field the address goes
                // into.
                if (AccountData.VIEW_TYPE == AccountData.VIEW_MOBILE) {
                    AccountData.info.mobile = mobile;
                } else {
                    AccountData.info.email = mobile;
                }
                // finish only runs on success, so on any failure the user stays here with both
                // fields kept.
                finish();
            }

            @Override
            public void backFail(int code, String msg) {
                LogUtils.i(TAG, "修改绑定手机号失败："+code+" ," + msg);
                // Same key-refresh retry as the other two requests.
                if(code == 100006 || code == 100009){
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int codeRsa, int status, String publicKey) {
                            requestBindMobile();
                        }

                        @Override
                        public void backFail(int codeRsa, String msgRsa) {
                            ToastUtils.showToastView(AccountBindingActivity.this, msgRsa);
                        }
                    });
                }else {
                    ToastUtils.showToastView(AccountBindingActivity.this, msg);
                }
            }
        });
    }

}
