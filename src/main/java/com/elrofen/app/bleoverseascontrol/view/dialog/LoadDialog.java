/*
 * Static helpers that build and show a titleless dialog from R.layout.dialog_loading with the
 * given message, and later dismiss it. Callers keep the returned Dialog and pass it back to
 * closeDialog.
 */
package com.elrofen.app.bleoverseascontrol.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.R;

/**
 * The "please wait" dialog shown during a server call.
 */
public class LoadDialog {

    /** Shows a dialog with a spinner and msg; Back closes it, a touch outside does not. */
    public static Dialog createLoadingDialog(Context context, String msg) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        ((TextView) dialog.findViewById(R.id.tv_loading_msg)).setText(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog dialog) {
        // A null or already dismissed dialog is ignored, so closing twice, or before anything was
        // shown, is harmless.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
