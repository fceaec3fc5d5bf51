/*
 * Shows an app update prompt filled from an ApkUpdateInfo: the version code goes into the title,
 * the size is converted to megabytes by byteToMB, and the update notes are shown as text. The
 * isMust flag from the constructor picks between two layouts. The optional one has a close icon
 * and one update button. The forced one has no close icon but shows a tip and a row for updating
 * or ending the process. Update and more clicks go to the listener set through setOnClickListener.
 * findView must fill the view fields before initData and initView use them.
 */
package com.elrofen.app.bleoverseascontrol.view.dialog;

import android.content.Context;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.UpdateContentBean;
import com.elrofen.app.bleoverseascontrol.view.adapter.UpdateContentAdapter;
import com.elrofen.baseapp.bean.ApkUpdateInfo;
import com.elrofen.baseapp.view.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateDialog extends BaseDialog {
    private ImageView ivClose;
    private TextView tvTitle, tvSize, tvContent,tvUpdate,tvMore,tvTip,tvUpdateMust,tvExit;
    private boolean isMust = false;

    private LinearLayout llUpdate;
    private RecyclerView rvContent;

    private onClickListener listener;

    private List<UpdateContentBean> beans;
    private UpdateContentAdapter adapter;
    private ApkUpdateInfo apkUpdateInfo;

    public AppUpdateDialog(@NonNull Context context, ApkUpdateInfo apkUpdateInfo, boolean isMust) {
        super(context);
        this.apkUpdateInfo = apkUpdateInfo;
        this.isMust = isMust;
    }

    @Override
    protected void findView() {
        ivClose = findViewById(R.id.iv_close);
        tvTitle = findViewById(R.id.tv_title);
        tvSize = findViewById(R.id.tv_size);
        tvUpdate = findViewById(R.id.tv_update);
        tvMore = findViewById(R.id.tv_more);
        rvContent = findViewById(R.id.rv_content);
        tvTip = findViewById(R.id.tv_tip);
        llUpdate = findViewById(R.id.ll_update);
        tvUpdateMust = findViewById(R.id.tv_update_must);
        tvExit = findViewById(R.id.tv_exit);
        tvContent = findViewById(R.id.tv_content);
    }

    @Override
    protected int getResId() {
        return R.layout.dialog_update;
    }

    @Override
    protected void initData() {
        // The null check keeps repeated initData calls from rebuilding the adapter, list and
        // layout manager.
        if (adapter == null) {
            beans = new ArrayList<>();
            adapter = new UpdateContentAdapter(getContext(),beans);
            rvContent.setLayoutManager(new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false));
            rvContent.setAdapter(adapter);

        }
    }

    @Override
    protected void initView() {
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onUpdateClick();
                }
            }
        });

        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onMoreClick();
                }
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUpdateDialog.this.dismiss();
            }
        });

        // In forced mode this button stands in for tvUpdate but reports through the same
        // onUpdateClick, so the listener needs no knowledge of which layout is showing.
        tvUpdateMust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onUpdateClick();
                }
            }
        });

        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the app's own process, so in forced mode turning down the update leaves no
                // way to keep using the app.
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        });

        // Forced mode hides the close icon with INVISIBLE, not GONE, so it keeps its space in the
        // layout, while the tip and the update/exit row appear; optional mode reverses all four.
        if (isMust){
            ivClose.setVisibility(View.INVISIBLE);
            tvTip.setVisibility(View.VISIBLE);
            llUpdate.setVisibility(View.VISIBLE);
            tvUpdate.setVisibility(View.GONE);
        }else {
            ivClose.setVisibility(View.VISIBLE);
            tvTip.setVisibility(View.GONE);
            llUpdate.setVisibility(View.GONE);
            tvUpdate.setVisibility(View.VISIBLE);
        }


        tvSize.setText(getContext().getString(R.string.size)+ byteToMB(apkUpdateInfo.apkSize ));
        tvTitle.setText(getContext().getString(R.string.update_app)+ apkUpdateInfo.versionCode + getContext().getString(R.string.update_app1));
        tvContent.setText(apkUpdateInfo.updateContent);
    }

    private String byteToMB(long size){
        float val = size / (1024.0f * 1024.0f);
        String unit = "M";
        String format;

        // Above 10 the decimal is dropped: 20971520 bytes gives "20 M", 5242880 bytes gives "5.0
        // M", and exactly 10 keeps one decimal as "10.0 M". String.format uses the default locale,
        // so the separator may be a comma.
        if (val > 10){
            format = "%.0f " + unit;
        }else {
            format = "%.1f " +unit;
        }

        return String.format(format,val);
    }

    /**
     * Covers only the actions passed out to the caller; close and exit are handled inside the
     * dialog itself.
     */
    public interface onClickListener{
        void onUpdateClick();
        void onMoreClick();
    }

    public void setOnClickListener(onClickListener listener){
        this.listener = listener;
    }


}
