/*
 * Takes a new name from the text field, stores it in BLEConfig.NAME_NEW and posts CmdSendEvent(11)
 * while a loading dialog is shown. Two EventBus handlers on the main thread then close that
 * dialog: onSendResult when sending command 11 fails, and onConnEvent when the matching reply
 * arrives. A reply without errMsg returns the name as extra "name" and finishes the screen. A
 * reply with errMsg shows that text and leaves the screen open, so the user can save again. The
 * fields set in findView are used by initData and initView, so findView must run before them.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdResultEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdRevEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.CmdSendEvent;
import com.elrofen.app.bleoverseascontrol.data.BLEConfig;
import com.elrofen.app.bleoverseascontrol.data.CmdFlag;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.view.activity.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Renames the scooter over Bluetooth (command 11) and returns the new name with result code 3.
 */
public class ModifyNameActivity extends BaseActivity {

    private ImageView ivBack;
    private TextView tvTitle;
    private TextView tvSave;
    private EditText etName;
    private Dialog loadDialog;

    @Override
    protected void findView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvSave = findViewById(R.id.tv_save);
        etName = findViewById(R.id.et_name);
    }

    @Override
    protected void initData() {
        // The "carName" extra is optional; without it the field starts empty. With it the cursor
        // goes after the last character, e.g. "Scoot" puts it at 5.
        String carName = getIntent().getStringExtra("carName");
        if (carName != null) {
            etName.setText(carName);
            etName.setSelection(carName.length());
        }
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes an all-space entry count as empty, and "  A " is saved as "A".
                String name = etName.getText().toString().trim();
                if (name.isEmpty()) {
                    ToastUtils.showToastView(ModifyNameActivity.this, getString(R.string.modify_name_empty));
                    return;
                }
                // NAME_NEW is static shared state, and onConnEvent reads it back for the result,
                // so it has to be set before the command is posted.
                BLEConfig.NAME_NEW = name;
                // The dialog is kept in a field so that whichever handler fires first can close
                // it.
                loadDialog = LoadDialog.createLoadingDialog(ModifyNameActivity.this, getString(R.string.modify_name_saving));
                EventBus.getDefault().post(new CmdSendEvent(11));
            }
        });
    }

    @Override
    protected void initView() {
        tvTitle.setText(R.string.modify_name_title);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendResult(CmdResultEvent event) {
        // A successful send leaves the dialog open, because the screen still waits for the reply
        // in onConnEvent.
        if (event.cmd == 11 && !event.isSuccess) {
            hideProgressDialog();
            ToastUtils.showToastView(this, getString(R.string.cmd_send_fail));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnEvent(CmdRevEvent event) {
        // Only the reply to the command just sent counts, as the other settings screens check it.
        if (event.object.cmd != 11 || event.object.cmdNo != CmdFlag.CMD_NO - 1) {
            return;
        }
        hideProgressDialog();
        // An empty errMsg counts as success, just like null.
        if (event.object.errMsg != null && !event.object.errMsg.equals("")) {
            ToastUtils.showToastView(this, event.object.errMsg);
            return;
        }
        Intent intent = new Intent();
        // The result carries NAME_NEW, the trimmed name that was sent, not the current field text.
        intent.putExtra("name", BLEConfig.NAME_NEW);
        setResult(3, intent);
        finish();
    }

    private void hideProgressDialog() {
        // closeDialog ignores null, so a reply that arrives before any save tap does no harm here.
        LoadDialog.closeDialog(loadDialog);
    }

    @Override
    protected int getResId() {
        return R.layout.activity_modify_name;
    }
}
