/*
 * Runs a three-step password reset screen. The user enters an account and requests a code, types
 * that code into six one-character boxes, then enters and confirms a new password. selectView
 * shows one of three layout blocks and records the current step in viewType. The toolbar back
 * button and the hardware back key both read viewType to step backward and clear the inputs of the
 * step being left. At every network step DebugInfo.isForeign chooses between HttpManager requests,
 * which retry after an RSA key refresh, and ForeignHttpManager requests, which use a numeric id
 * and URL-encoded query parameters. After a code is sent, a java.util.Timer counts down from 60
 * and posts each tick to the main thread.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.policy.http.ForeignHttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnCheckCodeBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetCodeBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnRequestBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnRetryPasswordBack;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.util.ValidatorUtils;
import com.elrofen.app.bleoverseascontrol.view.custom.AsteriskPasswordTransformationMethod;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.utils.StringUtils;
import com.elrofen.baseapp.utils.ViewUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

//修改密码
public class ChangePwdActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag for the LogUtils calls in this class.
     */
    private static final String TAG = "ChangePasswordActivity";
    private TextView tvTitle;
    private ImageView ivBack;
    private ConstraintLayout clGetCode;
    private EditText etUserNum;
    private TextView tvSendCode;
    private ConstraintLayout clCode;
    private TextView tvInfo;
    private EditText etCode1, etCode2, etCode3, etCode4, etCode5, etCode6;
    private TextView tvTimeDown;
    private TextView tvRetryGet;
    private ConstraintLayout clChangePassword;
    private EditText etNewPassword, etPasswordConfirm;
    private TextView tvConfirm;
    private TextView tvMsg;
    /**
     * Starts at 0 and is changed only by selectView. Back handling does nothing while it is still
     * 0.
     */
    private int viewType = 0;//1:用户输入账号页面；2：验证码页面；3：修改密码页面
    /**
     * Holds the characters typed into boxes one to five, in the order they were entered. Each
     * box's afterTextChanged appends its text only when it is non-empty and the list has fewer
     * than six entries. Each delete-key handler removes the last entry. Box six never adds to this
     * list; its text is read directly when the code is built.
     */
    private List<String> codes = new ArrayList<>();
    /**
     * The code that the check requests send. It is set only when box six receives a character.
     */
    private String code;
    private Timer timer;
    private TimerTask task;
    /**
     * Decremented on the Timer thread and read inside the runnable that is posted to the main
     * thread.
     */
    private int secondsLeft = 0;
    /**
     * Guards startTimeTask and endTimer. It is true only between scheduling the task and
     * cancelling it.
     */
    private boolean isTimeStart = false;
    /**
     * Read from the "password" intent extra, so it is null when that extra is missing. It is
     * passed unchanged to requestGetCode and requestCheckCode, and as the domain parameter of the
     * email requests.
     */
    private String type;
    private String newPwd;
    private String newPwdConfirm;
    /**
     * Each showProgressDialog call replaces this reference, so hideProgressDialog closes only the
     * most recently created dialog.
     */
    private Dialog loadDialog;

    @Override
    protected int getResId() {
        return R.layout.activity_change_pwd;
    }

    @Override
    protected void findView() {
        // initData and initView use every field assigned here, so this lookup must run before
        // them.
        tvTitle = findViewById(R.id.tv_title);
        ivBack = findViewById(R.id.iv_back);
        clGetCode = findViewById(R.id.cl_get_code);
        etUserNum = findViewById(R.id.et_user_num);
        tvSendCode = findViewById(R.id.tv_send_code);
        clCode = findViewById(R.id.cl_code);
        tvInfo = findViewById(R.id.tv_info);
        etCode1 = findViewById(R.id.et_code1);
        etCode2 = findViewById(R.id.et_code2);
        etCode3 = findViewById(R.id.et_code3);
        etCode4 = findViewById(R.id.et_code4);
        etCode5 = findViewById(R.id.et_code5);
        etCode6 = findViewById(R.id.et_code6);
        tvTimeDown = findViewById(R.id.tv_time_down);
        tvRetryGet = findViewById(R.id.tv_retry_get);
        clChangePassword = findViewById(R.id.cl_change_password);
        etNewPassword = findViewById(R.id.et_new_password);
        etPasswordConfirm = findViewById(R.id.et_password_confirm);
        tvConfirm = findViewById(R.id.tv_confirm);
        tvMsg = findViewById(R.id.tv_msg);
    }

    @Override
    protected void initData() {
        // Wires the focus, text and delete-key handling of the six code boxes before any step is
        // shown.
        inputCode();
        etNewPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        etPasswordConfirm.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        // Checks run only in domestic mode. Text is never changed or blocked here; a toast is
        // shown instead. Example: a 21-character entry shows the length toast. A 10-character
        // entry containing a space shows the space toast.
        etNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!DebugInfo.isForeign){
                    if (s.length() > 20) {
                        ToastUtils.showToastView(ChangePwdActivity.this, getString(R.string.password_length_max));

                    } else {
                        if (s.toString().contains(" ")) {
                            ToastUtils.showToastView(ChangePwdActivity.this, getString(R.string.pwd_not_space));
                        }
                    }
                }
            }
        });
        etNewPassword.setTypeface(Typeface.DEFAULT);
        etNewPassword.setTransformationMethod(new PasswordTransformationMethod());
        etPasswordConfirm.setTypeface(Typeface.DEFAULT);
        etPasswordConfirm.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    protected void initView() {
        // All four clickable views share onClick, which tells them apart by view id.
        ivBack.setOnClickListener(this);
        tvSendCode.setOnClickListener(this);
        tvRetryGet.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        type = getIntent().getStringExtra("password");
        LogUtils.i(TAG, "修改密码的类型：" + type);
        // The screen always opens on the account-entry step.
        selectView(1);
    }

    @Override
    public void onClick(View v) {
        // Each branch is chosen by the id of the clicked view.
        switch (v.getId()) {
            case R.id.iv_back:
                // On the account step, back closes the screen. On later steps it moves back one
                // step.
                if (viewType == 1) {
                    finish();
                } else if (viewType == 2) {
                    // Leaving the code step stops the countdown and empties codes and all six
                    // boxes. The next visit therefore starts from box one.
                    endTimer();
                    codes.clear();
                    etCode1.setText("");
                    etCode2.setText("");
                    etCode3.setText("");
                    etCode4.setText("");
                    etCode5.setText("");
                    etCode6.setText("");
                    selectView(1);
                } else if (viewType == 3) {
                    // Leaving the password step clears both password fields and returns to the
                    // code step. codes and the code boxes keep what they held.
                    endTimer();
                    etPasswordConfirm.setText("");
                    etNewPassword.setText("");
                    selectView(2);
                }
                break;
            case R.id.tv_send_code:
                if (!DebugInfo.isForeign){
                    // Domestic mode requires exactly 11 characters. Example: a 10-character entry
                    // shows the toast and sends no request.
                    if (etUserNum.getText().length() != 11) {
                        ToastUtils.showToastView(this, getString(R.string.et_ture_phone));
                        return;
                    }
                    if (StringUtils.isEmpty(etUserNum.getText().toString())) {
                        ToastUtils.showToastView(this, getString(R.string.et_phone));
                        return;
                    }
                } else {
                    // Foreign mode requires a non-empty entry that passes ValidatorUtils.isEmail.
                    if (StringUtils.isEmpty(etUserNum.getText().toString())) {
                        ToastUtils.showToastView(this, getString(R.string.email_enter));
                        return;
                    }
                    if (!ValidatorUtils.isEmail(etUserNum.getText().toString())) {
                        ToastUtils.showToastView(this, getString(R.string.email_error));
                        return;
                    }
                }
                // The dialog opens before the request is sent. The request's success or failure
                // callbacks close it.
                showProgressDialog(getString(R.string.send_code));
                if (DebugInfo.isForeign){
                    requestEmailCode();
                }else {
                    requestGetCode();
                }
                break;
            // The retry link skips validation and resends to whatever account text is currently in
            // etUserNum.
            case R.id.tv_retry_get:
                showProgressDialog(getString(R.string.send_code));
                if (DebugInfo.isForeign){
                    requestEmailCode();
                }else {
                    requestGetCode();
                }
                break;
            case R.id.tv_confirm:
                // Hides the soft keyboard once for each password field, using that field's window
                // token.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etNewPassword.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etPasswordConfirm.getWindowToken(), 0);
                // Domestic checks run in this order: at least 8 characters, then
                // ValidatorUtils.isPassword, then equality with the confirmation field. The first
                // failing check shows its toast and stops. Example: "abc12345" with confirmation
                // "abc1234" passes the first two checks and fails the equality check.
                if (!DebugInfo.isForeign){
                    if (etNewPassword.getText().length()<8){
                        ToastUtils.showToastView(this, getString(R.string.password_length_min));
                        return;
                    }
                    if (!ValidatorUtils.isPassword(etNewPassword.getText().toString())) {
                        ToastUtils.showToastView(this, getString(R.string.pwd_format_err));
                        return;
                    }
                    if (!etNewPassword.getText().toString().equals(etPasswordConfirm.getText().toString())) {
                        ToastUtils.showToastView(this, getString(R.string.pwd_intput_inconsistent));
                        return;
                    }
                }else {
                    // Foreign mode replaces the length and format checks with
                    // ValidatorUtils.isPwd, then applies the same equality check.
                    if (!ValidatorUtils.isPwd(etNewPassword.getText().toString())) {
                        ToastUtils.showToastView(this, getString(R.string.pwd_error));
                        return;
                    }
                    if (!etNewPassword.getText().toString().equals(etPasswordConfirm.getText().toString())) {
                        ToastUtils.showToastView(this, getString(R.string.pwd_intput_inconsistent));
                        return;
                    }
                }
                // The dialog stays open until the chosen reset request finishes.
                showProgressDialog(getString(R.string.pwd_reset));
                if (DebugInfo.isForeign){
                    requestModifyPwd();
                }else {
                    requestRetryPassword();
                }
                break;
        }
    }

    /**
     * Boxes one to five each move focus to the next box when a single character is inserted, and
     * append that character to codes. Boxes two to six each send focus back to the previous box
     * whenever it is empty. On delete they clear themselves, remove the last entry of codes and
     * move focus back one box. Box six builds the code from codes plus its own character and
     * starts the check request.
     */
    private void inputCode() {
        etCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // before == 0 and count == 1 means one character was inserted and nothing was
                // replaced. A reset with setText("") reports count 0, so clearing a box does not
                // move focus.
                if (before == 0 && count == 1) {
                    etCode1.clearFocus();
                    etCode2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText("") also calls this method, with an empty Editable, and that adds
                // nothing to codes.
                if (s != null) {
                    if (s.length() > 0) {
                        if (codes.size() < 6) {
                            codes.add(s.toString());
                        }
                    }
                }
            }
        });
        // The delete key is handled only on ACTION_DOWN, so the matching key-up does not remove a
        // second entry. Returning true consumes the key. The entry removed is the last one in
        // codes, which belongs to an earlier box, while that earlier box keeps its displayed text.
        etCode2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && codes.size() > 0) {
                    etCode1.requestFocus();
                    etCode2.clearFocus();
                    etCode2.setText("");
                    codes.remove(codes.size() - 1);
                    return true;
                }
                return false;
            }
        });
        etCode2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This listener runs both when box two gains focus and when it loses it. Either
                // way, if box one is empty focus goes back to box one, so the boxes fill in order.
                if (StringUtils.isEmpty(etCode1.getText().toString())) {
                    etCode1.requestFocus();
                    etCode1.invalidate();
                }
            }
        });
        etCode2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (before == 0 && count == 1) {
                    etCode2.clearFocus();
                    etCode3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    if (s.length() > 0) {
                        if (codes.size() < 6) {
                            codes.add(s.toString());
                        }
                    }
                }
            }
        });
        // Same rule for box three: focus returns to box two whenever box two is empty.
        etCode3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (StringUtils.isEmpty(etCode2.getText().toString())) {
                    etCode2.requestFocus();
                    etCode2.invalidate();
                }
            }
        });
        etCode3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && codes.size() > 0) {
                    etCode2.requestFocus();
                    etCode3.clearFocus();
                    etCode3.setText("");
                    codes.remove(codes.size() - 1);
                    return true;
                }
                return false;
            }
        });
        etCode3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (before == 0 && count == 1) {
                    etCode4.requestFocus();
                    etCode3.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    if (s.length() > 0) {
                        if (codes.size() < 6) {
                            codes.add(s.toString());
                        }
                    }
                }
            }
        });
        // Same rule for box four, checked against box three.
        etCode4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (StringUtils.isEmpty(etCode3.getText().toString())) {
                    etCode3.requestFocus();
                    etCode3.invalidate();
                }
            }
        });
        etCode4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && codes.size() > 0) {
                    etCode3.requestFocus();
                    etCode4.clearFocus();
                    etCode4.setText("");
                    codes.remove(codes.size() - 1);
                    return true;
                }
                return false;
            }
        });
        etCode4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (before == 0 && count == 1) {
                    etCode5.requestFocus();
                    etCode4.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    if (s.length() > 0) {
                        if (codes.size() < 6) {
                            codes.add(s.toString());
                        }
                    }
                }
            }
        });
        // Same rule for box five, checked against box four.
        etCode5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (StringUtils.isEmpty(etCode4.getText().toString())) {
                    etCode4.requestFocus();
                    etCode4.invalidate();
                }
            }
        });
        etCode5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && codes.size() > 0) {
                    etCode4.requestFocus();
                    etCode5.clearFocus();
                    etCode5.setText("");
                    codes.remove(codes.size() - 1);
                    return true;
                }
                return false;
            }
        });
        etCode5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (before == 0 && count == 1) {
                    etCode6.requestFocus();
                    etCode5.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    if (s.length() > 0) {
                        if (codes.size() < 6) {
                            codes.add(s.toString());
                        }
                    }
                }
            }
        });
        // Same rule for box six, checked against box five.
        etCode6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (StringUtils.isEmpty(etCode5.getText().toString())) {
                    etCode5.requestFocus();
                    etCode5.invalidate();
                }
            }
        });
        // Delete on box six removes the last entry of codes, which is box five's character, and
        // moves focus to box five.
        etCode6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && codes.size() > 0) {
                    etCode5.requestFocus();
                    etCode6.clearFocus();
                    etCode6.setText("");
                    codes.remove(codes.size() - 1);
                    return true;
                }

                return false;
            }
        });
        etCode6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: codes holds 1,2,3,4,5 and box six receives 6, so code becomes "123456".
                // If codes has fewer than five entries, the shorter string is sent as is.
                if (before == 0 && count == 1) {
                    etCode6.clearFocus();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String subCode : codes) {
                        stringBuilder.append(subCode);
                    }
                    stringBuilder.append(etCode6.getText().toString());
                    code = stringBuilder.toString();
                    // Only a fixed message is logged here; the assembled code is not written to
                    // the log.
                    LogUtils.i(TAG, "填入的验证码");
                    // No progress dialog is shown for either check request.
                    if (DebugInfo.isForeign){
                        requestEmailCheck();
                    }else {
                        requestCheckCode();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    private void requestCheckCode() {
        // Sends the account text, type and the assembled code through HttpManager.
        HttpManager.requestCheckCode(etUserNum.getText().toString(), type, code, new OnCheckCodeBack() {
            @Override
            public void backSuccess() {
                // On success the countdown stops and the password step opens.
                endTimer();
                selectView(3);
            }

            @Override
            public void backFail(int errorCode, String error) {
                LogUtils.i(TAG, "获取数据失败：" + errorCode + " ," + error);
                // On 100006 and 100009 the check is sent again once the new key has arrived.
                if (errorCode == 100010) {
                    ToastUtils.showToastView(ChangePwdActivity.this, getString(R.string.login_error));
                    SharedPreferencesUtils.getInstance(ChangePwdActivity.this).save("login_state","logout");
                    if (DebugInfo.isForeign){
                        startActivity(new Intent(ChangePwdActivity.this, LoginForeignActivity.class));
                    }else {
                        startActivity(new Intent(ChangePwdActivity.this, LoginActivity.class));
                    }
                } else if (errorCode == 100006 || errorCode == 100009) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestCheckCode();
                        }

                        @Override
                        public void backFail(int errorCode, String msg) {
                            ToastUtils.showToastView(ChangePwdActivity.this, msg);
                        }
                    });
                } else {
                    // For any other error, codes and all six boxes are cleared and focus returns
                    // to box one, so the whole code must be typed again.
                    codes.clear();
                    etCode1.setText("");
                    etCode2.setText("");
                    etCode3.setText("");
                    etCode4.setText("");
                    etCode5.setText("");
                    etCode6.setText("");
                    etCode1.requestFocus();
                    ToastUtils.showToastView(ChangePwdActivity.this, error);
                }
            }
        });
    }

    private void requestRetryPassword() {
        // Sends the account text, the new password and the confirmation through HttpManager.
        HttpManager.requestRetryPassword(etUserNum.getText().toString(), etNewPassword.getText().toString(), etPasswordConfirm.getText().toString(), new OnRetryPasswordBack() {
            @Override
            public void backSuccess() {
                // On success the dialog closes and the activity finishes, returning to the
                // previous screen.
                hideProgressDialog();
                finish();
            }

            @Override
            public void backFail(int errorCode, String error) {
                LogUtils.i(TAG, "重置密码失败：" + errorCode + " ," + error);
                // This uses the same handling as requestCheckCode: 100006 and 100009 retry after
                // the RSA refresh, and 100010 goes to login.
                if (errorCode == 100010) {
                    hideProgressDialog();
                    ToastUtils.showToastView(ChangePwdActivity.this, getString(R.string.login_error));
                    SharedPreferencesUtils.getInstance(ChangePwdActivity.this).save("login_state","logout");
                    if (DebugInfo.isForeign){
                        startActivity(new Intent(ChangePwdActivity.this, LoginForeignActivity.class));
                    }else {
                        startActivity(new Intent(ChangePwdActivity.this, LoginActivity.class));
                    }
                }else if (errorCode == 100006 || errorCode == 100009) {
                    // The progress dialog stays open while the key is refreshed. It closes only
                    // when the refresh fails or when the resent request finishes.
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestRetryPassword();
                        }

                        @Override
                        public void backFail(int errorCode, String msg) {
                            hideProgressDialog();
                            ToastUtils.showToastView(ChangePwdActivity.this, msg);
                        }
                    });
                } else {
                    hideProgressDialog();
                    ToastUtils.showToastView(ChangePwdActivity.this, error);
                }
            }
        });
    }

    private void requestGetCode() {
        // The retry link is hidden before sending. The countdown shows it again when it reaches
        // zero.
        ViewUtils.hideView(tvRetryGet);
        HttpManager.requestGetCode(etUserNum.getText().toString(), type,"0", new OnGetCodeBack() {
            @Override
            public void backSuccess() {
                // On success the dialog closes and the countdown starts; startTimeTask does
                // nothing if a countdown is already running. Focus goes to box one, the info line
                // shows the account, and the code step opens.
                hideProgressDialog();
                ViewUtils.showView(tvTimeDown);
                startTimeTask();
                etCode1.requestFocus();
                etCode1.invalidate();
                tvInfo.setText(getString(R.string.send_msg) + etUserNum.getText().toString());
                selectView(2);
            }

            @Override
            public void backFail(int errorCode, String error) {
                LogUtils.i(TAG, "获取数据失败：" + errorCode + " ," + error);
                // Any failure stops a running countdown, including failures that lead to an RSA
                // retry.
                endTimer();
                // Like the check and reset requests, this path waits for the RSA refresh to
                // succeed before sending the code request again.
                if (errorCode == 100006 || errorCode == 100009) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestGetCode();
                        }

                        @Override
                        public void backFail(int errorCode, String msg) {
                            hideProgressDialog();
                            ToastUtils.showToastView(ChangePwdActivity.this, msg);
                        }
                    });
                } else if (errorCode == 100010) {
                    hideProgressDialog();
                    ToastUtils.showToastView(ChangePwdActivity.this, getString(R.string.login_error));
                    SharedPreferencesUtils.getInstance(ChangePwdActivity.this).save("login_state","logout");
                    if (DebugInfo.isForeign){
                        startActivity(new Intent(ChangePwdActivity.this, LoginForeignActivity.class));
                    }else {
                        startActivity(new Intent(ChangePwdActivity.this, LoginActivity.class));
                    }
                }else {
                    hideProgressDialog();
                    ToastUtils.showToastView(ChangePwdActivity.this, error);
                }
            }
        });
    }

    /**
     * Calls made while a countdown is running are ignored. Otherwise a new Timer and task are
     * created each time, because a cancelled Timer cannot schedule again.
     */
    private void startTimeTask() {
        if (isTimeStart) return;
        secondsLeft = 60;
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // The task runs first with no delay, then once per second. The first run brings 60
                // to 59. The 60th run, about 59 seconds later, reaches 0.
                secondsLeft--;
                LogUtils.i(TAG, "倒计时进度：" + secondsLeft);
                // Views may be changed only on the main thread, so each tick posts its view update
                // to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // At zero the retry link appears, the countdown text hides and the timer
                        // is cancelled. The value is clamped at 0 in case a tick was still queued.
                        if (secondsLeft <= 0) {
                            secondsLeft = 0;
                            ViewUtils.showView(tvRetryGet);
                            ViewUtils.hideView(tvTimeDown);
                            endTimer();
                        } else {
                            // Locale.US keeps the formatted digits ASCII on every device locale.
                            // The get_code string needs exactly one integer placeholder.
                            tvTimeDown.setText(String.format(Locale.US, getString(R.string.get_code), secondsLeft));
                        }
                    }
                });
            }
        };
        // The flag is set before scheduling, so endTimer can cancel the task from its first tick
        // onward.
        isTimeStart = true;
        timer.schedule(task, 0, 1000);
    }

    private void endTimer() {
        // Calling this when no countdown is running does nothing, so back handling, failures and
        // onDestroy can all call it freely.
        if (!isTimeStart) return;
        isTimeStart = false;
        timer.cancel();
        task.cancel();
    }

    /**
     * 验证码页面显隐
     *
     * @param isHide 是否隐藏
     */
    private void hideInputCode(boolean isHide) {
        // Showing the code block makes the retry link clickable and the send button unclickable.
        // Hiding it reverses both.
        if (isHide) {
            ViewUtils.hideView(clCode);
            tvRetryGet.setClickable(false);
            tvSendCode.setClickable(true);
        } else {
            ViewUtils.showView(clCode);
            tvRetryGet.setClickable(true);
            tvSendCode.setClickable(false);
        }
    }

    /**
     * 修改密码页面显隐
     *
     * @param isHide 是否隐藏
     */
    private void hideChangePwd(boolean isHide) {
        // Showing the password block makes confirm clickable and the send button unclickable.
        // Hiding it reverses both.
        if (isHide) {
            ViewUtils.hideView(clChangePassword);
            tvConfirm.setClickable(false);
            tvSendCode.setClickable(true);
        } else {
            ViewUtils.showView(clChangePassword);
            tvConfirm.setClickable(true);
            tvSendCode.setClickable(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same step logic as the toolbar back button. For this
        // key, super.onKeyDown is not called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewType == 1) {
                finish();
            } else if (viewType == 2) {
                endTimer();
                codes.clear();
                etCode1.setText("");
                etCode2.setText("");
                etCode3.setText("");
                etCode4.setText("");
                etCode5.setText("");
                etCode6.setText("");
                selectView(1);
            } else if (viewType == 3) {
                endTimer();
                etPasswordConfirm.setText("");
                etNewPassword.setText("");
                selectView(2);
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown, so no further ticks post updates after the activity is destroyed.
        endTimer();
    }

    /**
     * 显示加载框
     *
     * @param msg
     */
    public void showProgressDialog(String msg) {
        // Creates a new loading dialog with the given message through LoadDialog and keeps the
        // reference for hideProgressDialog.
        loadDialog = LoadDialog.createLoadingDialog(this, msg);
    }

    /**
     * 隐藏加载框
     */
    public void hideProgressDialog() {
        // Closes the dialog held in loadDialog through LoadDialog.
        LoadDialog.closeDialog(loadDialog);
    }

    private void selectView(int type) {
        // Back handling reads this value to choose the previous step.
        viewType = type;
        /**
         * 代表页面不同显示
         * 1：用户输入账号页面；2：验证码页面；3：重置密码页面
         */
        if (type == 1) {
            tvTitle.setText(R.string.retry_pwd);
            clGetCode.setVisibility(View.VISIBLE);
            clCode.setVisibility(View.GONE);
            clChangePassword.setVisibility(View.GONE);
        } else if (type == 2) {
            // The code step shows no title. The other two steps show the retry_pwd title.
            tvTitle.setText("");
            clGetCode.setVisibility(View.GONE);
            clCode.setVisibility(View.VISIBLE);
            clChangePassword.setVisibility(View.GONE);
        } else if (type == 3) {
            tvTitle.setText(R.string.retry_pwd);
            clGetCode.setVisibility(View.GONE);
            clCode.setVisibility(View.GONE);
            clChangePassword.setVisibility(View.VISIBLE);
            // Focus goes to the new-password field. The hint under it depends on the mode,
            // matching the different checks in onClick.
            etNewPassword.requestFocus();
            if (DebugInfo.isForeign){
                tvMsg.setText(R.string.pwd_formate);
            }else {
                tvMsg.setText(R.string.tv_password_explain);
            }
        }
    }

    /**
     * 发送邮箱验证码--国外版使用
     */
    private void requestEmailCode() {
        // Request 408 sends the account as mail and type as domain, both URL-encoded.
        ForeignHttpManager.requestHttp(this, 408, "&mail="+HttpManager.getUrlEncode(etUserNum.getText().toString())+"&domain="+HttpManager.getUrlEncode(type), new OnRequestBack() {
            @Override
            public void backSuccess(JSONObject object) {
                // Success mirrors requestGetCode: the countdown starts, focus goes to box one, the
                // info line shows the account and the code step opens.
                hideProgressDialog();
                ViewUtils.showView(tvTimeDown);
                startTimeTask();
                etCode1.requestFocus();
                etCode1.invalidate();
                if (DebugInfo.isForeign){
                    tvInfo.setText(getString(R.string.send_msg) + etUserNum.getText().toString());
                }
                selectView(2);
            }

            @Override
            public void backFailed(int errorCode, String error) {
                // A failure only closes the dialog and shows the server message. No RSA retry and
                // no timer handling happen here.
                hideProgressDialog();
                ToastUtils.showToastView(ChangePwdActivity.this, error);
            }
        });
    }

    /**
     * 校验邮箱验证码--国外版使用
     */
    private void requestEmailCheck() {
        // Request 409 adds the assembled code to the mail and domain parameters, all URL-encoded.
        ForeignHttpManager.requestHttp(this, 409, "&mail="+HttpManager.getUrlEncode(etUserNum.getText().toString())+"&domain="+HttpManager.getUrlEncode(type)+"&code="+HttpManager.getUrlEncode(code), new OnRequestBack() {
            @Override
            public void backSuccess(JSONObject object) {
                endTimer();
                selectView(3);
            }

            @Override
            public void backFailed(int errorCode, String error) {
                // A failure clears codes and all six boxes and returns focus to box one, as the
                // domestic check does for its final error case.
                codes.clear();
                etCode1.setText("");
                etCode2.setText("");
                etCode3.setText("");
                etCode4.setText("");
                etCode5.setText("");
                etCode6.setText("");
                etCode1.requestFocus();
                ToastUtils.showToastView(ChangePwdActivity.this, error);
            }
        });
    }

    /**
     * 修改密码--国外版使用
     */
    private void requestModifyPwd() {
        // Request 113 sends mail, password and password_confirm, all URL-encoded.
        ForeignHttpManager.requestHttp(this, 113, "&mail="+HttpManager.getUrlEncode(etUserNum.getText().toString())+
                "&password="+HttpManager.getUrlEncode(etNewPassword.getText().toString())+"&password_confirm="+HttpManager.getUrlEncode(etPasswordConfirm.getText().toString()), new OnRequestBack() {
            @Override
            public void backSuccess(JSONObject object) {
                // On success the dialog closes and the activity finishes.
                hideProgressDialog();
                finish();
            }

            @Override
            public void backFailed(int errorCode, String error) {
                // A failure closes the dialog and shows the server message; the password fields
                // keep their text.
                hideProgressDialog();
                ToastUtils.showToastView(ChangePwdActivity.this, error);
            }
        });
    }
}
