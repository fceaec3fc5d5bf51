/*
 * Shows a help web page in a WebView whose address is fetched from the server with the key
 * "blueToothHelp". On success, query parameters for OS version, MyApplication.imei, a language
 * code and the device brand are appended before loading. Links stay inside the WebView, and page
 * script can close the screen through the "$App" bridge. The back key walks the page history
 * before closing. Certain error codes refresh the key through MyApplication.requestGetRsa and
 * retry, or log the user out to a login screen.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.main.add;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetH5UrlBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.util.EquipmentUtils;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.view.activity.BasePerActivity;

import java.util.Locale;

public class ScanHelpActivity extends BasePerActivity {

    private static final String TAG = "ScanHelpActivity";
    /**
     * Assigned in findView; initView and the success callback dereference it, so findView must
     * have run before either of them.
     */
    private WebView wvSearchHelp;

    @Override
    protected int getResId() {
        return R.layout.activity_scan_help;
    }

    @Override
    protected void findView() {
        wvSearchHelp = findViewById(R.id.wv_search_help);
    }

    @Override
    protected void initData() {
        // Starts the asynchronous URL request; nothing is loaded into the WebView until
        // backSuccess runs.
        requestGetH5Url();
    }

    @Override
    protected void initView() {
        //获取webView的配置信息
        WebSettings settings = wvSearchHelp.getSettings();
        // 设置WebView是否支持变焦
        settings.setSupportZoom(false);
        // 设置是否使用其内置的变焦机制
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(true);
        //如果访问的页面中要与Javascript交互，则WebView必须设置支持Javascript
        settings.setJavaScriptEnabled(true);
        //开启DOM storage
        settings.setDomStorageEnabled(true);
        //支持viewport
        settings.setUseWideViewPort(true);
        //支持满屏展示页面
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);

        // An empty subclass, so every WebChromeClient callback keeps its default behaviour.
        wvSearchHelp.setWebChromeClient(new WebChromeClient() {
        });

        //解决手机默认用浏览器打开的问题
        wvSearchHelp.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading each requested URL in the same view and returning true keeps navigation
                // inside this activity instead of passing the link elsewhere.
                view.loadUrl(url);
                return true;
            }

        });
        //安卓与js交互
        wvSearchHelp.addJavascriptInterface(this, "$App");
    }

    /**
     * Reachable from page script as $App.iosBack(data) because of the bridge registered in
     * initView; the data is only logged, then the screen closes.
     */
    @JavascriptInterface
    public void iosBack(String data) {
        //接受js返回数据
        LogUtils.i(TAG, "返回数据：" + data);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is fully handled here and super is not called for it, so the page history is used
        // before the activity closes; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (wvSearchHelp.canGoBack()) {
                wvSearchHelp.goBack();// goBack()表示返回webView的上一页面
            } else {
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void requestGetH5Url() {
        // The key is stored in a shared static field before each request, including the retry
        // issued after a successful re-login.
        MyApplication.h5Key = "blueToothHelp";
        HttpManager.requestGetH5Url(MyApplication.h5Key, new OnGetH5UrlBack() {
            @Override
            public void backSuccess(String url) {
                // The stored value defaults to "language", which means follow the system locale,
                // so only that default value is replaced by the device language.
                String language = (String) SharedPreferencesUtils.getInstance(MyApplication.getContext()).getValue("language_select", "language");
                if (language.equals("language")) {
                    //跟随系统
                    language = Locale.getDefault().getLanguage();
                }
                String lan;
                // Maps the language to the page's codes: "de" becomes "ge", "es" becomes "sp",
                // "zh" becomes "zh-cn", and anything else, for example "fr", falls back to "en".
                if (language.equals("en")) {
                    //英文
                    lan = "en";
                } else if (language.equals("zh")) {
                    //中文
                    lan = "zh-cn";
                } else if (language.equals("de")) {
                    //德语
                    lan = "ge";
                } else if (language.equals("es")) {
                    //西班牙语
                    lan = "sp";
                } else {
                    //英文
                    lan = "en";
                }

                // The values are joined as they are, e.g. base + "?os=" + version + "&code=" +
                // imei + "&language=zh-cn&device=" + brand.
                url = url + "?os=" + EquipmentUtils.getSystemVersion() + "&code=" + MyApplication.imei + "&language=" + lan + "&device=" + EquipmentUtils.getDeviceBrand();
                wvSearchHelp.loadUrl(url);
            }

            @Override
            public void backFail(int errCode, String msg) {
                // 100006 and 100009 call requestGetRsa. On login == 1 the H5 request is
                // repeated; otherwise the user is logged out. If requestGetRsa fails, its message is
                // shown.
                if (errCode == 100006 || errCode == 100009) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int errCode, int login, String publicKey) {
                            // A value of 1 re-enters requestGetH5Url, which issues a fresh request
                            // with the same key.
                            if (login == 1) {
                                //登录成功
                                requestGetH5Url();
                            } else {
                                //登录失败
                                ToastUtils.showToastView(ScanHelpActivity.this, getString(R.string.login_error));
                                // The logout flag is saved before the login screen opens.
                                SharedPreferencesUtils.getInstance(ScanHelpActivity.this).save("login_state", "logout");
                                // DebugInfo.isForeign picks which of the two login screens is
                                // started.
                                if (DebugInfo.isForeign) {
                                    //海外版登录界面
                                    startActivity(new Intent(ScanHelpActivity.this, LoginForeignActivity.class));
                                } else {
                                    startActivity(new Intent(ScanHelpActivity.this, LoginActivity.class));
                                }
                                // Finishing here removes the help screen so it is not left behind
                                // the login screen.
                                finish();
                            }
                        }

                        @Override
                        public void backFail(int errCode, String msg) {
                            ToastUtils.showToastView(ScanHelpActivity.this, msg);
                        }
                    });
                } else if (errCode == 100010) {
                    // Code 100010 skips the requestGetRsa step and logs out directly, with the
                    // same steps as a failed re-login.
                    ToastUtils.showToastView(ScanHelpActivity.this, getString(R.string.login_error));
                    SharedPreferencesUtils.getInstance(ScanHelpActivity.this).save("login_state", "logout");
                    if (DebugInfo.isForeign) {
                        //海外版登录界面
                        startActivity(new Intent(ScanHelpActivity.this, LoginForeignActivity.class));
                    } else {
                        startActivity(new Intent(ScanHelpActivity.this, LoginActivity.class));
                    }
                    finish();
                } else {
                    // Any other error only shows the message, and the WebView stays without a
                    // page.
                    ToastUtils.showToastView(ScanHelpActivity.this, msg);
                }
            }
        });
    }
}
