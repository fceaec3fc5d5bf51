/*
 * Callback for DialogLoadProgress; only onCancel runs after the dialog is dismissed.
 */
package com.elrofen.baseapp.view.dialog;

/**
 * DialogLoadProgress's buttons.
 */
public interface OnLoadProgressListener {
    void onCancel();

    void stopLoad();

    void resumeLoad();

    void install();
}
