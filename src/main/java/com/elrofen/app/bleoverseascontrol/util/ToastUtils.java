/*
 * A one-line helper that shows a short toast with the given text.
 */
package com.elrofen.app.bleoverseascontrol.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToastView(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
