/*
 * Edits the nickname: when the extra "modify" is "nickName", the field starts with
 * AccountData.info's current nickname. A TextWatcher enforces the nickname rules while the user
 * types. On save, the new nickname is written into the shared AccountData.info object, and that
 * whole object is sent with HttpManager.requestChangePersonInfo. oldNickName holds the previous
 * value so failed() can put it back. Success posts UserInfoChangeEvent carrying the same object
 * and closes the screen. Some failure codes fetch the server key again and resend. One code logs
 * the user out and opens the login screen.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.bean.event.UserInfoChangeEvent;
import com.elrofen.app.bleoverseascontrol.data.AccountData;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnChangePersonInfoBack;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.util.ValidatorUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Edits the profile field named by extra "modify" ("nickName"), saves it on the server and
 * posts UserInfoChangeEvent.
 */
public class UserInfoInputActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBack;
    private TextView tvTitle;
    private EditText etInput;
    private TextView tvSave;
    private Dialog loadDialog;
    /**
     * The nickname from before the save; failed() copies it back into AccountData.info.
     */
    private String oldNickName;

    @Override
    protected void findView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        etInput = findViewById(R.id.et_input);
        tvSave = findViewById(R.id.tv_save);
    }

    @Override
    protected void initData() {
        // equals on the literal tolerates a missing extra; any other value leaves the field empty.
        if ("nickName".equals(getIntent().getStringExtra("modify")) && AccountData.info != null) {
            etInput.setText(AccountData.info.nickName);
        }
        // the nickname rules of PersonalInfoActivity
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The rules are checked in order (emoji, then length over 8, then spaces), one per
                // call. Each setText fires this watcher again, so the next rule runs on the nested
                // call. Example: "ab cdefghij" (11 chars) is cut to "ab cdefg". The nested call
                // then removes the space, giving "abcdefg", and a third call finds nothing to
                // change.
                if (ValidatorUtils.isEmoji(s.toString())) {
                    ToastUtils.showToastView(UserInfoInputActivity.this, getString(R.string.nickname_not_emoji));
                    // Keeps only the characters inside the listed class (including CR and LF) and
                    // deletes every other character. The cursor is then moved to the end of what
                    // remains.
                    String nickName = s.toString().replaceAll(
                            "[^ -~\u00A0-\u00BE\u2E80-\uA4CF\uF900-\uFAFF\uFE30-\uFE4F\uFF00-\uFFEF\u0080-\u009F\u2000-\u201f\u2026\u2022\u20ac\r\n]",
                            "");
                    etInput.setText(nickName);
                    etInput.setSelection(nickName.length());
                } else if (s.length() > 8) {
                    ToastUtils.showToastView(UserInfoInputActivity.this, getString(R.string.nickname_length_max));
                    // Keeps the first 8 UTF-16 units and drops the rest.
                    String shortName = s.toString().substring(0, 8);
                    etInput.setText(shortName);
                    etInput.setSelection(shortName.length());
                } else if (s.toString().contains(" ")) {
                    ToastUtils.showToastView(UserInfoInputActivity.this, getString(R.string.nickname_not_space));
                    // Removes every space, not only leading or trailing ones.
                    String trim = s.toString().replace(" ", "");
                    etInput.setText(trim);
                    etInput.setSelection(trim.length());
                }
            }
        });
    }

    @Override
    protected void initView() {
        ivBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvTitle.setText(R.string.user_input_nickname);
    }

    @Override
    protected int getResId() {
        return R.layout.activity_user_info_input;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                // The text is taken untrimmed, because the watcher has already removed spaces.
                String nickName = etInput.getText().toString();
                // The request sends the whole AccountData.info object, so the nickname is changed
                // in place first. The old value is saved just before that so failed() can restore
                // it.
                oldNickName = AccountData.info.nickName;
                AccountData.info.nickName = nickName;
                loadDialog = LoadDialog.createLoadingDialog(this, getString(R.string.loading));
                requestChangeInfo();
                break;
            default:
                break;
        }
    }

    private void requestChangeInfo() {
        // requestChangeInfo is called again after a key refetch. It resends AccountData.info,
        // which still holds the new nickname, and the dialog stays open until that final outcome.
        HttpManager.requestChangePersonInfo(AccountData.info, new OnChangePersonInfoBack() {
            @Override
            public void backSuccess() {
                LoadDialog.closeDialog(loadDialog);
                EventBus.getDefault().post(new UserInfoChangeEvent(AccountData.info));
                finish();
            }

            @Override
            public void backFail(int code, String msg) {
                // 100006 / 100009: fetch the server key again, then send again
                if (code == 100006 || code == 100009) {
                    // Only the key fetch's failure calls failed(). On success the whole request
                    // runs again, with the same callbacks.
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestChangeInfo();
                        }

                        @Override
                        public void backFail(int code, String msg) {
                            failed(msg);
                        }
                    });
                } else if (code == 100010) {
                    // failed() runs first, so the dialog closes and the old nickname is restored
                    // before the screen leaves.
                    failed(getString(R.string.login_error));
                    // Saving "logout" under "login_state" records the logged-out state in the app
                    // settings.
                    SharedPreferencesUtils.getInstance(UserInfoInputActivity.this).save("login_state", "logout");
                    // The login screen is picked by DebugInfo.isForeign.
                    startActivity(new Intent(UserInfoInputActivity.this,
                            DebugInfo.isForeign ? LoginForeignActivity.class : LoginActivity.class));
                    finish();
                } else {
                    failed(msg);
                }
            }
        });
    }

    /** The server kept the old name, so the local copy gets it back. */
    private void failed(String msg) {
        // closeDialog tolerates a dialog that is already gone.
        LoadDialog.closeDialog(loadDialog);
        AccountData.info.nickName = oldNickName;
        ToastUtils.showToastView(this, msg);
    }
}
