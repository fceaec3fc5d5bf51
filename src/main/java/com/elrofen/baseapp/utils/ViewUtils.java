/*
 * Static helpers that switch a view between visible and gone; both call into the view, so a null
 * view throws NullPointerException.
 */
package com.elrofen.baseapp.utils;

import android.view.View;

public class ViewUtils {

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /** GONE: the view also gives up its space in the layout. */
    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }
}
