/*
 * Template that fixes when a dialog subclass's hooks run: getResId and findView from the
 * constructor, then initData and initView from onCreate.
 */
package com.elrofen.baseapp.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * A dialog with its own layout. The layout and views are ready after the constructor; initData and
 * initView run at the first show(), after the subclass constructor has set its own fields.
 */
public abstract class BaseDialog extends android.app.Dialog {
    protected OnDialogListener mListener;

    public interface OnDialogListener {
        void onConfirm();

        void onCancel();
    }

    public BaseDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, because Android throws if a
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getResId());
        // findView runs before the subclass constructor's own body has run. It may only look up
        // views and must not read subclass fields.
        findView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();
    }

    public void setOnBaseDialogListener(OnDialogListener listener) {
        mListener = listener;
    }

    protected abstract void findView();

    protected abstract void initData();

    protected abstract void initView();

    protected abstract int getResId();
}
