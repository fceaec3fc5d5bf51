/*
 * Update-prompt dialog built on BaseDialog's hooks: getResId supplies the layout, findView looks
 * up the labels and buttons, and initView wires both buttons to onClick, disables cancel when the
 * update is mandatory and fills the labels from the held ApkUpdateInfo. refreshUpdateApkInfo swaps
 * in new info later and redraws, and either button notifies mListener, if set, before dismissing.
 */
package com.elrofen.baseapp.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.app.baseapp.R;
import com.elrofen.baseapp.bean.ApkUpdateInfo;

import java.util.Locale;

public class DialogLoadInfo extends BaseDialog implements View.OnClickListener {
    private boolean isMust = false;
    private ApkUpdateInfo apkUpdateInfo;
    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvConfirm;
    private TextView tvUpdateVersion;
    private TextView tvUpdateContent;
    private TextView tvUpdateApkSize;
    private TextView tvUpdateDate;

    public DialogLoadInfo(Context context, ApkUpdateInfo apkUpdateInfo, boolean isMust) {
        super(context);
        this.apkUpdateInfo = apkUpdateInfo;
        // When true, initView disables cancel, so confirm is the only button that closes the
        // dialog.
        this.isMust = isMust;
    }

    @Override
    protected int getResId() {

        return R.layout.alert_dialog_load_info;
    }

    @Override
    protected void findView() {
        tvTitle = findViewById(R.id.tv_dialog_title);
        tvUpdateVersion = findViewById(R.id.tv_update_version_name);
        tvUpdateApkSize = findViewById(R.id.tv_update_apk_size);
        tvUpdateDate = findViewById(R.id.tv_update_date);
        tvUpdateContent = findViewById(R.id.tv_update_content);
        tvConfirm = findViewById(R.id.tv_confirm);
        tvCancel = findViewById(R.id.tv_cancel);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        if (isMust) {
            tvCancel.setEnabled(false);
        }
        refreshUpdateInfo();
    }

    /**
     * This writes into the found views, so call it only after findView has run; a null argument
     * leaves the labels as they are.
     */
    public void refreshUpdateApkInfo(ApkUpdateInfo apkUpdateInfo) {
        this.apkUpdateInfo = apkUpdateInfo;
        refreshUpdateInfo();
    }

    private void refreshUpdateInfo() {
        if (apkUpdateInfo != null) {
            tvUpdateContent.setText(String.format(Locale.US, "更新内容:%s", apkUpdateInfo.updateContent));
            tvUpdateVersion.setText(String.format(Locale.US, "版本名称:%s", apkUpdateInfo.versionName));
            // Locale.US pins the number format, so the size prints as plain digits without
            // grouping, such as 1048576.
            tvUpdateApkSize.setText(String.format(Locale.US, "文件大小:%d 字节", apkUpdateInfo.apkSize));
            tvUpdateDate.setText(String.format(Locale.US, "更新时间:%s", apkUpdateInfo.updateTime));
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is told first and the dialog is then dismissed whatever the listener does;
        // clicks from any other view id are ignored.
        if (v.getId() == R.id.tv_cancel) {
            if (mListener != null) mListener.onCancel();
            dismiss();
        } else if (v.getId() == R.id.tv_confirm) {
            if (mListener != null) mListener.onConfirm();
            dismiss();
        }
    }
}
