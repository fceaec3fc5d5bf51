/*
 * Shows which phone number and email are bound, along with five switches for social account
 * binding. On every onResume the two labels are filled from AccountData.info, so a value bound in
 * AccountBindingActivity shows on return. Tapping the phone or email row sets
 * AccountData.VIEW_TYPE and opens AccountBindingActivity, which reads that type; only one row is
 * shown, picked by DebugInfo.isForeign. The switches are stored only in the local "okai_ble"
 * preferences as "1" or "0" and read back when the screen is built; no request is sent for them.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.bean.PersonalInfo;
import com.elrofen.app.bleoverseascontrol.data.AccountData;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.StringUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;

/**
 * 账号绑定
 *
 */

public class AccountManagerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag for the resume and pause entries.
     */
    private static final String TAG = "AccountManagerActivity";

    private ImageView ivBack;// 返回
    private TextView tvTitle;

    private LinearLayout llMobile;// 手机号绑定
    private LinearLayout llEmail;// 邮箱绑定
    private TextView tvMobile;
    private TextView tvEmail;

    /**
     * Each switch maps to one preference key in "okai_ble", named account_binding_ plus we_chat,
     * facebook, twitter, instagram or apple.
     */
    private Switch switchWeChat;// 微信绑定
    private Switch switchFacebook;// Facebook绑定
    private Switch switchTwitter;// Twitter绑定
    private Switch switchInstagram;// Instagram绑定
    private Switch switchApple;// Apple绑定

    @Override
    protected int getResId() {
        return R.layout.activity_account_manager;
    }

    @Override
    protected void initData() {
        // Each listener writes "1" when checked and "0" when not; if they are attached before
        // initView sets the switches, a setChecked that changes a state also runs its listener,
        // which writes the same value back.
        switchWeChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    writeSharedPreferences("account_binding_we_chat", "1");
                }else {
                    writeSharedPreferences("account_binding_we_chat", "0");
                }
            }
        });

        switchFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    writeSharedPreferences("account_binding_facebook", "1");
                }else {
                    writeSharedPreferences("account_binding_facebook", "0");
                }
            }
        });

        switchTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    writeSharedPreferences("account_binding_twitter", "1");
                }else {
                    writeSharedPreferences("account_binding_twitter", "0");
                }
            }
        });

        switchInstagram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    writeSharedPreferences("account_binding_instagram", "1");
                }else {
                    writeSharedPreferences("account_binding_instagram", "0");
                }
            }
        });

        switchApple.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    writeSharedPreferences("account_binding_apple", "1");
                }else {
                    writeSharedPreferences("account_binding_apple", "0");
                }
            }
        });

    }

    @Override
    protected void findView() {
        // Every field here is used by initData and initView, so this lookup has to come first.
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);

        llMobile = findViewById(R.id.ll_mobile);
        llEmail = findViewById(R.id.ll_email);
        tvMobile = findViewById(R.id.tv_mobile);
        tvEmail = findViewById(R.id.tv_email);

        switchWeChat = findViewById(R.id.switch_we_chat);
        switchFacebook = findViewById(R.id.switch_facebook);
        switchTwitter = findViewById(R.id.switch_twitter);
        switchInstagram = findViewById(R.id.switch_instagram);
        switchApple = findViewById(R.id.switch_apple);
    }

    @Override
    protected void initView() {
        // Only back and the two rows are clickable; the switches act through their change
        // listeners.
        ivBack.setOnClickListener(this);
        llEmail.setOnClickListener(this);
        llMobile.setOnClickListener(this);

        tvTitle.setText(R.string.account_manager);

        // A key never written reads as the empty string, which is not "1", so a switch starts off
        // until its first toggle.
        switchWeChat.setChecked(readSharedPreferences("account_binding_we_chat").equals("1"));
        switchFacebook.setChecked(readSharedPreferences("account_binding_facebook").equals("1"));
        switchTwitter.setChecked(readSharedPreferences("account_binding_twitter").equals("1"));
        switchInstagram.setChecked(readSharedPreferences("account_binding_instagram").equals("1"));
        switchApple.setChecked(readSharedPreferences("account_binding_apple").equals("1"));

        // Only the row that fits the version stays visible, so only its onClick case can be
        // reached.
        if(DebugInfo.isForeign) {
            // 邮箱绑定
            llMobile.setVisibility(View.GONE);
        }else {
            // 国内版本
            // 手机号绑定
            llEmail.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;

            case R.id.ll_mobile:// 手机号绑定
                // VIEW_TYPE is a shared static, so it must be set before startActivity for
                // AccountBindingActivity to pick the right title and field.
                AccountData.VIEW_TYPE = AccountData.VIEW_MOBILE;
                startActivity(new Intent(this, AccountBindingActivity.class));
                break;

            case R.id.ll_email:// 邮箱绑定
                AccountData.VIEW_TYPE = AccountData.VIEW_EMAIL;
                startActivity(new Intent(this, AccountBindingActivity.class));
                break;

        }
    }

    @Override
    protected void onResume() {
        // Runs on first show and on every return, so the labels follow the changes
        // AccountBindingActivity makes to AccountData.info.
        super.onResume();
        LogUtils.i(TAG, "onResume");
        PersonalInfo info = new PersonalInfo();
        // With no account info loaded, both labels read account_unbind.
        if(AccountData.info != null){
            info = AccountData.info;
            // An empty or missing number counts as unbound, as does an empty email below.
            if(!StringUtils.isEmpty(info.mobile)){
                tvMobile.setText(info.mobile);
            }else {
                tvMobile.setText(R.string.account_unbind);
            }

            if(!StringUtils.isEmpty(info.email)){
                tvEmail.setText(info.email);
            }else {
                tvEmail.setText(R.string.account_unbind);
            }

        }else {
            tvMobile.setText(R.string.account_unbind);
            tvEmail.setText(R.string.account_unbind);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.i(TAG, "onPause");
    }

    // 存储配置参数
    private void writeSharedPreferences(String type, String value){
        // commit writes the change before returning, on the calling thread.
        SharedPreferences shared = getSharedPreferences("okai_ble", MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();//获取编辑器
        editor.putString(type, value);
        editor.commit();//提交修改
    }

    // 读取参数
    private String readSharedPreferences(String type) {
        SharedPreferences shared = getSharedPreferences("okai_ble", MODE_PRIVATE);
        // The default "" keeps the result non-null, so callers can call equals on it directly.
        String state = shared.getString(type, "");
        return state;
    }

}
