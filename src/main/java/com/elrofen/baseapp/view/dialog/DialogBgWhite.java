/*
 * Shows a title, a message and optionally a check box. It reports which button was pressed,
 * together with the box's state, through OnBgWhiteDialogListener.
 */
package com.elrofen.baseapp.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.baseapp.R;

/**
 * A white confirm dialog with a title and a message; showCheck adds a "don't ask again" box whose
 * state is passed to the listener. Both buttons dismiss it.
 */
public class DialogBgWhite extends BaseDialog implements View.OnClickListener {
    private String title;
    private String content;
    private boolean showCheck;
    private OnBgWhiteDialogListener listener;
    private TextView tvTitle;
    private TextView tvContent;
    private CheckBox cbCheck;
    private TextView tvConfirm;
    private TextView tvCancel;

    /**
     * super has already run findView before these fields are set. The fields are read only later,
     * in initView at the first show.
     */
    public DialogBgWhite(Context context, String title, String content, boolean showCheck) {
        super(context);
        this.title = title;
        this.content = content;
        this.showCheck = showCheck;
    }

    /**
     * onClick calls this listener, not the one set through BaseDialog's setOnBaseDialogListener.
     */
    public void setOnDialogListener(OnBgWhiteDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void findView() {
        tvTitle = findViewById(R.id.tv_bg_white_title);
        tvContent = findViewById(R.id.tv_bg_white_content);
        cbCheck = findViewById(R.id.cb_bg_white_check);
        tvConfirm = findViewById(R.id.tv_bg_white_confirm);
        tvCancel = findViewById(R.id.tv_bg_white_cancel);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        tvTitle.setText(title);
        tvContent.setText(content);
        // When hidden, the box is still read by onClick, so the listener gets whatever state the
        // box had from the layout.
        cbCheck.setVisibility(showCheck ? View.VISIBLE : View.GONE);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    protected int getResId() {
        return R.layout.dialog_bg_white;
    }

    @Override
    public void onClick(View v) {
        // The dialog dismisses before notifying, and it dismisses even when there is no listener.
        // Any view other than the confirm button counts as cancel.
        dismiss();
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.tv_bg_white_confirm) {
            listener.onConfirm(cbCheck.isChecked());
        } else {
            listener.onCancel(cbCheck.isChecked());
        }
    }
}
