/*
 * Base for pickers whose wheels share one horizontal row. The class-wide defaults (padding, cancel
 * on touch outside, dialog factory) are read when a picker is built, so changing them later does
 * not affect pickers already made. A subclass creates its wheels with createPickerView and then
 * calls initDialog, after which show() works.
 */
package com.elrofen.pickerview.picker;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elrofen.pickerview.dialog.IGlobalDialogCreator;
import com.elrofen.pickerview.dialog.IPickerDialog;
import com.elrofen.pickerview.widget.PickerView;

/**
 * Holds the wheels side by side in one row and shows them in the dialog that
 * sDefaultDialogCreator makes.
 */
public abstract class BasePicker {

    public static Rect sDefaultPaddingRect;
    public static boolean sDefaultCanceledOnTouchOutside = true;
    public static IGlobalDialogCreator sDefaultDialogCreator;

    /** Sees each wheel and its layout params before the wheel is added to the row. */
    public interface Interceptor {
        void intercept(PickerView pickerView, LinearLayout.LayoutParams params);
    }

    protected final Context mContext;
    protected final LinearLayout mPickerContainer;
    protected Interceptor mInterceptor;
    protected IPickerDialog mDialog;
    /**
     * Copied from the static default at construction.
     */
    private final boolean mCanceledOnTouchOutside = sDefaultCanceledOnTouchOutside;

    protected BasePicker(Context context) {
        mContext = context;
        mPickerContainer = new LinearLayout(context);
        mPickerContainer.setOrientation(LinearLayout.HORIZONTAL);
        // With null padding, the row keeps its own default padding.
        if (sDefaultPaddingRect != null) {
            mPickerContainer.setPadding(sDefaultPaddingRect.left, sDefaultPaddingRect.top,
                    sDefaultPaddingRect.right, sDefaultPaddingRect.bottom);
        }
    }

    /** A wheel whose tag is the given type, added to the row. */
    protected PickerView createPickerView(int type) {
        PickerView view = new PickerView(mContext);
        view.setTag(type);
        // Width 0 with weight 1 gives every wheel an equal share of the row, so three wheels each
        // get a third. The interceptor may change these params before the wheel is added.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (mInterceptor != null) {
            mInterceptor.intercept(view, params);
        }
        mPickerContainer.addView(view, params);
        return view;
    }

    protected void initDialog() {
        // sDefaultDialogCreator must be set before this runs, or this line throws
        // NullPointerException.
        mDialog = sDefaultDialogCreator.create(mContext);
        mDialog.onCreate(this);
    }

    public Context getContext() {
        return mContext;
    }

    public LinearLayout getPickerContainer() {
        return mPickerContainer;
    }

    public boolean isCanceledOnTouchOutside() {
        return mCanceledOnTouchOutside;
    }

    public void show() {
        // Needs initDialog to have run first, because mDialog is null before that.
        mDialog.showDialog();
    }

    /** The dialog's confirm action. */
    public abstract void onConfirm();
}
