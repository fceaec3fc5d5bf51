/*
 * Base fragment whose onCreateView inflates getViewId without attaching it, hands the view to
 * findView, then calls initData and initView before returning it.
 */
package com.elrofen.baseapp.view.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View itemView = inflater.inflate(getViewId(), container, false);
        findView(itemView);
        initData();
        initView();
        return itemView;
    }
    protected abstract int getViewId();

    protected abstract void initData();

    protected abstract void initView();

    protected abstract void findView(View itemView);
}
