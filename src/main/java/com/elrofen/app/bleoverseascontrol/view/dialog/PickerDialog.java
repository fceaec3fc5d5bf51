/*
 * Implements IPickerDialog for a BasePicker. onCreate puts the picker's container into
 * R.layout.dialog_picker next to cancel and confirm texts, and places the dialog at the bottom at
 * full width. showDialog and dismissDialog only show and hide it, so onCreate must run first: it
 * creates mDialog and keeps the picker that onClick calls. Both buttons close the dialog; confirm
 * calls the picker's onConfirm before closing.
 */
package com.elrofen.app.bleoverseascontrol.view.dialog;

import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.pickerview.dialog.IPickerDialog;
import com.elrofen.pickerview.picker.BasePicker;

/**
 * Bottom dialog around a picker's wheels with cancel and confirm; confirm hands the choice to the
 * picker and closes.
 */
public class PickerDialog implements IPickerDialog, View.OnClickListener {

    private Dialog mDialog;
    private BasePicker mPicker;

    @Override
    public void onCreate(BasePicker picker) {
        mPicker = picker;
        mDialog = new Dialog(picker.getContext());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(picker.getContext()).inflate(R.layout.dialog_picker, null);
        FrameLayout flPicker = root.findViewById(R.id.fl_picker);
        flPicker.addView(picker.getPickerContainer());
        root.findViewById(R.id.tv_picker_cancel).setOnClickListener(this);
        root.findViewById(R.id.tv_picker_confirm).setOnClickListener(this);
        mDialog.setContentView(root);
        // Whether a touch outside closes the dialog follows the picker's own setting.
        mDialog.setCanceledOnTouchOutside(picker.isCanceledOnTouchOutside());
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Full width and content height make the dialog a sheet along the bottom edge.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void showDialog() {
        mDialog.show();
    }

    @Override
    public void dismissDialog() {
        mDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_picker_confirm) {
            // onConfirm is called while the dialog is still open; dismissal follows for both
            // buttons.
            mPicker.onConfirm();
        }
        dismissDialog();
    }
}
