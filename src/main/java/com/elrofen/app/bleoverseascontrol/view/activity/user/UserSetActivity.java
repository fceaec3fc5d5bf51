/*
 * Builds the settings screen, sends each tapped row to its target screen, shows and clears the
 * cache size, and logs the user out. Logout opens a loading dialog and calls
 * HttpManager.requestLogOut. On success or code 100010 it saves the logged-out state, drops the
 * in-memory account and calls ActivityManagerUtils.finishAllActivity. It then posts a
 * BleDevRequestConEvent while CarRunState.isConnect is set, and opens the login screen that
 * DebugInfo.isForeign picks. The dialog is kept in one field, opened once per tap on Exit and
 * closed by whichever callback ends that attempt, and initView relies on findView having set every
 * view field.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevRequestConEvent;
import com.elrofen.app.bleoverseascontrol.data.AccountData;
import com.elrofen.app.bleoverseascontrol.data.CarRunState;
import com.elrofen.app.bleoverseascontrol.policy.CacheDataManager;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnLogoutBack;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.login.ChangePwdActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.AccountManagerActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.AppInfoActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.LangSetActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.UserInfoConfigActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.UserInfoConfigForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.utils.ActivityManagerUtils;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 设置页面
 *
 */

public class UserSetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag for the logout failure message.
     */
    private static final String TAG = "UserSetActivity";

    private ImageView ivBack;// 返回
    private TextView tvTitle;

    private TextView tvUserInfoConfig;// 个人资料
    private TextView tvAccountManager;// 账号管理
    private TextView tvChangePassword;// 修改密码
    private TextView tvLanguage;// 应用语言

    private LinearLayout llCache;// 缓存大小
    private TextView tvCache;

    private TextView tvAbout;// 关于我们
    private TextView tvExit;// 退出登录

    /**
     * Set by showProgressDialog and closed through hideProgressDialog; a second show before a hide
     * replaces the reference, so only the latest dialog can be closed through this field.
     */
    private Dialog loadDialog;// 等待

    @Override
    protected int getResId() {
        // Layout whose ids findView looks up; each id used there must exist in it.
        return R.layout.activity_user_set;
    }

    /**
     * Nothing to prepare here; the screen reads shared static state only when a row is tapped or
     * the cache size is shown.
     */
    @Override
    protected void initData() {

    }

    @Override
    protected void findView() {
        // Looks up every view the listeners and texts below use; initView would throw on a null
        // field if it ran before this.
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);

        tvUserInfoConfig = findViewById(R.id.tv_user_info_config);
        tvAccountManager = findViewById(R.id.tv_account_manager);
        tvChangePassword = findViewById(R.id.tv_change_password);
        tvLanguage = findViewById(R.id.tv_language);

        llCache = findViewById(R.id.ll_cache);
        tvCache = findViewById(R.id.tv_cache);

        tvAbout = findViewById(R.id.tv_about);
        tvExit = findViewById(R.id.tv_exit);

    }

    @Override
    protected void initView() {
        // All eight clickable views share this activity as listener, so onClick tells them apart
        // by view id.
        ivBack.setOnClickListener(this);
        tvUserInfoConfig.setOnClickListener(this);
        tvAccountManager.setOnClickListener(this);
        tvChangePassword.setOnClickListener(this);
        tvLanguage.setOnClickListener(this);
        llCache.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
        tvExit.setOnClickListener(this);

        tvTitle.setText(R.string.set);

        // The cache size is read once when the screen is built and is not refreshed on return from
        // other screens; if reading it throws, the label keeps its layout text.
        try {
            String cacheSize = CacheDataManager.getTotalCacheSize(this);
            tvCache.setText(cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        // An id not listed here falls through with no action.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.tv_user_info_config:// 个人资料
                // The profile editor differs by version, so the foreign flag picks between two
                // screens.
                if(DebugInfo.isForeign) {
                    startActivity(new Intent(this, UserInfoConfigForeignActivity.class));
                }else {
                    startActivity(new Intent(this, UserInfoConfigActivity.class));
                }
                break;

            case R.id.tv_account_manager:// 账号管理
                startActivity(new Intent(this, AccountManagerActivity.class));
                break;

            case R.id.tv_change_password:// 修改密码
                Intent changePwdIntent = new Intent(this, ChangePwdActivity.class);
                changePwdIntent.putExtra("password", "update");
                startActivity(changePwdIntent);
                break;

            case R.id.tv_language:// 语言设置
                startActivity(new Intent(this, LangSetActivity.class));
                break;

            case R.id.ll_cache:
                // After clearing, the label is set to the fixed text "0.0M" rather than measured
                // again with getTotalCacheSize.
                CacheDataManager.clearAllCache(this);
                tvCache.setText("0.0M");
                break;

            case R.id.tv_about://关于我们
                startActivity(new Intent(this, AppInfoActivity.class));
                break;

            // The loading dialog must open before requestLogOut, since its callbacks close it
            // through loadDialog.
            case R.id.tv_exit: // 退出当前用户操作
                // 等待
                showProgressDialog(getString(R.string.exiting));
                requestLogOut();
                break;

        }
    }

    // Activity事件监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen, and the key event still goes to the base handler, as every
        // other key does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出登录操作
     */
    private void requestLogOut() {
        // Success and code 100010 both end the session locally in the same steps. Codes 100006 and
        // 100009 fetch a new RSA key and then repeat this request, with the dialog still open; a
        // failed fetch is shown as any other code is. Any other code keeps the user logged in and
        // shows the server message.
        HttpManager.requestLogOut(new OnLogoutBack() {
            @Override
            public void backSuccess() {
                // Order of logout: close the dialog, store login_state "logout" in the shared
                // preferences, clear AccountData.info, finish all activities, then start the login
                // screen; this activity is still the Context for startActivity and is finished
                // last.
                hideProgressDialog();
                SharedPreferencesUtils.getInstance(UserSetActivity.this).save("login_state", "logout");
                AccountData.info = null;
                ActivityManagerUtils.finishAllActivity();
                // Nothing is posted when no car is connected.
                if (CarRunState.isConnect) {
                    EventBus.getDefault().post(new BleDevRequestConEvent(1, null));
                }
                if(DebugInfo.isForeign) {// 海外版本
                    startActivity(new Intent(UserSetActivity.this, LoginForeignActivity.class));
                }else {
                    startActivity(new Intent(UserSetActivity.this, LoginActivity.class));
                }
                finish();
            }

            @Override
            public void backFail(int code, String msg) {
                LogUtils.i(TAG, "退出登录失败："+code+"，"+msg);
                // This branch repeats backSuccess step for step, so a change to one logout path
                // has to be made in both.
                if(code == 100010){
                    hideProgressDialog();
                    SharedPreferencesUtils.getInstance(UserSetActivity.this).save("login_state", "logout");
                    AccountData.info = null;
                    ActivityManagerUtils.finishAllActivity();
                    if (CarRunState.isConnect) {
                        EventBus.getDefault().post(new BleDevRequestConEvent(1, null));
                    }
                    if(DebugInfo.isForeign) {// 海外版本
                        startActivity(new Intent(UserSetActivity.this, LoginForeignActivity.class));
                    }else {
                        startActivity(new Intent(UserSetActivity.this, LoginActivity.class));
                    }
                    finish();
                }else if(code == 100006 || code == 100009){// 重新获取密钥后重试
                    // Each 100006 or 100009 reply leads to one more key fetch and one more logout
                    // call, with no count kept between attempts.
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int codeRsa, int status, String publicKey) {
                            // Calls requestLogOut again with a new callback; the current one ends
                            // here.
                            requestLogOut();
                        }

                        @Override
                        public void backFail(int code, String msg) {
                            // A failed key fetch shows its own message, not the one from the
                            // logout reply.
                            hideProgressDialog();
                            ToastUtils.showToastView(UserSetActivity.this, msg);
                        }
                    });
                }else {
                    hideProgressDialog();
                    ToastUtils.showToastView(UserSetActivity.this, msg);
                }
            }
        });
    }

    /**
     * 等待
     *
     * @param dialogMsg
     */
    public void showProgressDialog(String dialogMsg) {
        // Keeps the dialog LoadDialog returns so hideProgressDialog can close it later.
        loadDialog = LoadDialog.createLoadingDialog(this, dialogMsg);
    }

    /**
     * 取消等待
     */
    public void hideProgressDialog() {
        // Closes the dialog from the most recent showProgressDialog; every logout path that ends
        // calls this.
        LoadDialog.closeDialog(loadDialog);
    }

}
