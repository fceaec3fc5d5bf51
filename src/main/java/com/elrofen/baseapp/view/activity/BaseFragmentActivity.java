/*
 * Base FragmentActivity that runs beforeInit, inflates getResId, then calls findView, initData and
 * initView in that order during onCreate; beforeInit is an empty hook a subclass may override to
 * run before the layout is set.
 */
package com.elrofen.baseapp.view.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beforeInit();
        setContentView(getResId());
        findView();
        initData();
        initView();
    }

    protected void beforeInit(){};

    protected abstract void findView();

    protected abstract void initData();

    protected abstract void initView();

    protected abstract int getResId();
}
