/*
 * Callback for DialogBgWhite; both methods run after the dialog has been dismissed.
 */
package com.elrofen.baseapp.view.dialog;

/**
 * DialogBgWhite's buttons; isCheck is the state of its check box.
 */
public interface OnBgWhiteDialogListener {
    void onConfirm(boolean isCheck);

    void onCancel(boolean isCheck);
}
