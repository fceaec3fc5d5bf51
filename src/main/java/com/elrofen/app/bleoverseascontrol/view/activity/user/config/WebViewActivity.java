/*
 * Loads the page from the "url" extra into a WebView, with JavaScript and DOM storage enabled and
 * the page scaled to fit the screen width. Each page's title replaces the toolbar title as it
 * arrives. Links open inside the same view. back() is shared by the toolbar arrow and the hardware
 * Back key, so both walk the page history before closing the screen.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.baseapp.view.activity.BaseActivity;

/**
 * Shows the page of the "url" extra (agreement, privacy, help pages); links stay inside it.
 */
public class WebViewActivity extends BaseActivity {

    private ImageView ivBack;
    private TextView tvTitle;
    private WebView wvWeb;

    @Override
    protected void findView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        wvWeb = findViewById(R.id.wv_web);
    }

    @Override
    protected void initData() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    protected void initView() {
        WebSettings settings = wvWeb.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Wide viewport plus overview mode make a desktop-width page start zoomed out to the
        // screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        wvWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The toolbar shows the page's own title once it is received; the code sets no
                // title before that.
                tvTitle.setText(title);
            }
        });
        wvWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this view and returning true keeps navigation inside this
                // screen rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        wvWeb.loadUrl(getIntent().getStringExtra("url"));
    }

    /** Walks the page history first and closes the screen only from the first page. */
    private void back() {
        if (wvWeb.canGoBack()) {
            wvWeb.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is handled here; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getResId() {
        return R.layout.activity_web_view;
    }
}
