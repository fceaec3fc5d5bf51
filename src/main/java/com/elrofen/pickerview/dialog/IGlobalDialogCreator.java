/*
 * Factory that BasePicker.initDialog calls to make each picker's dialog.
 */
package com.elrofen.pickerview.dialog;

import android.content.Context;

public interface IGlobalDialogCreator {

    IPickerDialog create(Context context);
}
