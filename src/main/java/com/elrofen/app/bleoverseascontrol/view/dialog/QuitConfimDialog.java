/*
 * Asks the user to confirm quitting with two buttons. Each button closes the dialog and then
 * reports the choice to the OnClickCancelListener set through setOnClickCancelListener.
 */
package com.elrofen.app.bleoverseascontrol.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.baseapp.view.dialog.BaseDialog;

public class QuitConfimDialog extends BaseDialog {


    private TextView dialog_btn_cancel ;
    private TextView dialog_btn_confirm ;
    private QuitConfimDialog.OnClickCancelListener listener;

    public QuitConfimDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void findView() {
        dialog_btn_cancel =  findViewById(R.id.dialog_btn_cancel);
        dialog_btn_confirm =  findViewById(R.id.dialog_btn_confirm);
    }

    @Override
    protected void initData() {

    }
    @Override
    protected int getResId() {
        return R.layout.dialog_quit_confirm;
    }


    /**
     * Each click calls exactly one of these, after the dialog has been dismissed.
     */
    public interface OnClickCancelListener {
        void confirm();
        void cancel();
    }
    @Override
    protected void initView() {
        dialog_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the null check means both buttons close the dialog even when
                // no listener has been set.
                dismiss();
                if (listener!=null){
                    listener.cancel();
                }
            }
        });
        dialog_btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener!=null){
                    listener.confirm();
                }
            }
        });
    }





    public void setOnClickCancelListener(QuitConfimDialog.OnClickCancelListener Listener) {
        listener = Listener;
    }
}
