/*
 * Empty activity shell: getResId returns 0, and the findView, initData and initView hooks do
 * nothing.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import com.elrofen.baseapp.view.activity.BaseActivity;

public class GearsAdjustActivity extends BaseActivity {
    @Override
    protected int getResId() {
        return 0;
    }

    @Override
    protected void findView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
    }
}
