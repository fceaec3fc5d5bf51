/*
 * Asks for a Bluetooth key. It shows the constructor's title, checks the typed text's length on
 * confirm and hands an accepted value to the OnClickCancelListener. After confirm the dialog stays
 * open, and the listener decides when to close it.
 */
package com.elrofen.app.bleoverseascontrol.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.baseapp.view.dialog.BaseDialog;

/**
 * 输入蓝牙秘钥的dialog
 */
public class BlueInputPassDialog extends BaseDialog {
    private String title;
    private EditText et_blue_password;
    private Button dialog_btn_confirm, dialog_btn_cancel;
    private TextView dialog_content;
    private OnClickCancelListener listener;
    private Context mContext;

    public BlueInputPassDialog(@NonNull Context context, String title) {
        super(context);
        this.title = title;
        this.mContext = context;
    }

    @Override
    protected void findView() {
        et_blue_password = findViewById(R.id.et_blue_password);
        dialog_btn_confirm = findViewById(R.id.dialog_btn_confirm);
        dialog_btn_cancel = findViewById(R.id.dialog_btn_cancel);
        dialog_content = findViewById(R.id.dialog_content);
    }

    @Override
    protected int getResId() {
        return R.layout.dialog_blue_input;
    }

    @Override
    protected void initData() {
        dialog_btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepted lengths run from 4 to 20 characters inclusive. "123" shows the
                // minimum-length toast, "1234" and a 20-character key pass, and 21 characters
                // shows the maximum-length toast. Nothing about the characters themselves is
                // checked.
                String content = et_blue_password.getText().toString();
                if (content.length() < 4 && content.length() >= 0) {
                    ToastUtils.showToastView(mContext, mContext.getString(R.string.pwd_length_min));
                    return;
                } else if (content.length() > 20) {
                    ToastUtils.showToastView(mContext, mContext.getString(R.string.pwd_length_max));
                    return;
                }
                if (listener != null) {
                    listener.confirm(content);
                }
            }
        });
        dialog_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.cancel();
                    dismiss();
                }
            }
        });
    }


    /**
     * confirm receives the text exactly as typed, untrimmed; cancel runs before the dialog
     * dismisses itself.
     */
    public interface OnClickCancelListener {
        void confirm(String content);

        void cancel();
    }

    @Override
    protected void initView() {
        dialog_content.setText(title);
    }

    public void setOnClickCancelListener(OnClickCancelListener Listener) {
        listener = Listener;
    }
}
