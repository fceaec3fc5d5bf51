/*
 * Download progress dialog driven from outside. The owner calls setLoadState whenever the download
 * changes, and the dialog forwards button presses to OnLoadProgressListener. The state decides the
 * text and which single action button shows: pause while loading, resume when failed or paused,
 * install when done. Cancel is always wired.
 */
package com.elrofen.baseapp.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.baseapp.R;

/**
 * Download progress: state text, percent, and the buttons the state allows. Cancel also dismisses.
 */
public class DialogLoadProgress extends BaseDialog implements View.OnClickListener {
    public static final int STATE_LOADING = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_DONE = 4;

    private OnLoadProgressListener listener;
    private TextView tvState;
    private TextView tvPercent;
    private ProgressBar pbLoad;
    private TextView tvCancel;
    private TextView tvPause;
    private TextView tvResume;
    private TextView tvInstall;

    public DialogLoadProgress(Context context) {
        super(context);
        // This works here because BaseDialog's constructor has already looked up the views. The
        // dialog starts as loading at 0%.
        setLoadState(STATE_LOADING, 0);
    }

    public void setOnLoadProgressListener(OnLoadProgressListener listener) {
        this.listener = listener;
    }

    /** state 1 loading, 2 failed, 3 paused, 4 done; percent 0..1000 as FileInfo.getPercent() gives it. */
    public void setLoadState(int state, int percent) {
        // Any state other than 2, 3 or 4 gets the loading text. Only state 1 shows the pause
        // button, so an unknown state shows no action button besides cancel.
        int text = R.string.base_load_loading;
        if (state == STATE_FAILED) {
            text = R.string.base_load_failed;
        } else if (state == STATE_PAUSED) {
            text = R.string.base_load_paused;
        } else if (state == STATE_DONE) {
            text = R.string.base_load_done;
        }
        tvState.setText(text);
        // Integer division drops the tenths: percent 537 shows "53%" and sets the bar to 53.
        tvPercent.setText(percent / 10 + "%");
        pbLoad.setProgress(percent / 10);
        tvPause.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        // A failed download is resumed the same way as a paused one.
        tvResume.setVisibility(state == STATE_FAILED || state == STATE_PAUSED ? View.VISIBLE : View.GONE);
        tvInstall.setVisibility(state == STATE_DONE ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void findView() {
        tvState = findViewById(R.id.tv_load_state);
        tvPercent = findViewById(R.id.tv_load_percent);
        pbLoad = findViewById(R.id.pb_load);
        tvCancel = findViewById(R.id.tv_load_cancel);
        tvPause = findViewById(R.id.tv_load_pause);
        tvResume = findViewById(R.id.tv_load_resume);
        tvInstall = findViewById(R.id.tv_load_install);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        tvCancel.setOnClickListener(this);
        tvPause.setOnClickListener(this);
        tvResume.setOnClickListener(this);
        tvInstall.setOnClickListener(this);
    }

    @Override
    protected int getResId() {
        return R.layout.dialog_load_progress;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel dismisses, then notifies if a listener exists. The other buttons need a listener
        // and leave the dialog open without changing it, so the owner must call setLoadState to
        // update the dialog.
        if (id == R.id.tv_load_cancel) {
            dismiss();
            if (listener != null) listener.onCancel();
        } else if (listener == null) {
            return;
        } else if (id == R.id.tv_load_pause) {
            listener.stopLoad();
        } else if (id == R.id.tv_load_resume) {
            listener.resumeLoad();
        } else if (id == R.id.tv_load_install) {
            listener.install();
        }
    }
}
