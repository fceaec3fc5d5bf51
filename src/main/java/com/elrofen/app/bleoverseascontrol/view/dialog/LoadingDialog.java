/*
 * Shows a loading animation whose background picture matches the operation in progress. The
 * picture is chosen once in initView from the constructor's operation value.
 */
package com.elrofen.app.bleoverseascontrol.view.dialog;

import android.content.Context;

import androidx.annotation.NonNull;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.view.custom.LoadingView;
import com.elrofen.baseapp.view.dialog.BaseDialog;

public class LoadingDialog extends BaseDialog {

    /**
     * Filled by findView, which must run before initView sets its bitmap.
     */
    private LoadingView load_background ;
    //锁定还是解锁
    private int operation;

    public LoadingDialog(@NonNull Context context , int operation) {
        super(context);
        this.operation=operation;
    }

    @Override
    protected void findView() {
        load_background = findViewById(R.id.load_background);
    }

    @Override
    protected void initData() {


    }

    @Override
    protected int getResId() {
        return R.layout.dialog_lock_loading;
    }

    @Override
    protected void initView() {
        // Zero selects the unlock image; every other value, not only one, selects the lock image.
        if (operation==0){
            load_background.setBitmapBackground(R.mipmap.static_unlock);
        }else {
            load_background.setBitmapBackground(R.mipmap.static_lock);
        }
    }

}
