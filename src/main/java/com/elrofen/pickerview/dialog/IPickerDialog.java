/*
 * BasePicker calls onCreate once, right after creating the dialog, and calls showDialog on every
 * show().
 */
package com.elrofen.pickerview.dialog;

import com.elrofen.pickerview.picker.BasePicker;

/**
 * The window a picker is shown in. It places picker.getPickerContainer() with a confirm and a
 * cancel action; confirm calls picker.onConfirm().
 */
public interface IPickerDialog {

    void onCreate(BasePicker picker);

    void showDialog();

    void dismissDialog();
}
