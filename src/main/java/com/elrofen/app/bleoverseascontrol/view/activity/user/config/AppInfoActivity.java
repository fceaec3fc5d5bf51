/*
 * Shows the app's about screen: a version line and rows that open the user agreement, the privacy
 * policy or an update check. Row taps start server requests through HttpManager. Their callbacks
 * open a WebViewActivity with the returned URL, or show an AppUpdateDialog. When the user accepts
 * the update, LoadManager downloads the APK, and a DialogLoadProgress lets the user stop, resume
 * or install it. Download events arrive through the onLoadChangeEvent subscriber. It matches them
 * to mFileInfo by URL and updates the progress dialog. Both request methods share one error
 * policy: for codes 100006 and 100009 they refresh the RSA key and retry, and for 100010 they log
 * out and go to a login screen.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnApkUpdateBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetH5UrlBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.load.LoadManager;
import com.elrofen.app.bleoverseascontrol.policy.load.event.OnLoadEvent;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.dialog.AppUpdateDialog;
import com.elrofen.baseapp.bean.ApkUpdateInfo;
import com.elrofen.baseapp.utils.InstallUtils;
import com.elrofen.baseapp.utils.MySystemUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.utils.StringUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;
import com.elrofen.baseapp.view.dialog.DialogLoadProgress;
import com.elrofen.baseapp.view.dialog.OnLoadProgressListener;
import com.elrofen.downloadlib.bean.FileInfo;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppInfoActivity extends BaseActivity  implements View.OnClickListener{

    private ImageView ivBack;
    private TextView tvTitle;
    private TextView tvAppVersion;
    private LinearLayout llUserAgreement;
    private LinearLayout llPrivacyPolicy;
    private LinearLayout llUpdate;

    /**
     * Kept so that showApkUpdateInfo can ignore a second update result while this dialog is still
     * on screen.
     */
    private AppUpdateDialog dialog;

    private DialogLoadProgress dialogLoadProgress = null;
    /**
     * Stays null until the first update click and is then fetched from LoadManager.getInstance().
     */
    private LoadManager loadManager;
    /**
     * The download being tracked. Every matching load event replaces it, so stop, resume and
     * install always act on the latest FileInfo.
     */
    private FileInfo mFileInfo;

    @Override
    protected void findView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvAppVersion = findViewById(R.id.tv_app_version);
        llUserAgreement = findViewById(R.id.ll_user_agreement);
        llPrivacyPolicy = findViewById(R.id.ll_privacy_policy);
        llUpdate=findViewById(R.id.ll_update);
    }

    @Override
    protected void initView() {
        ivBack.setOnClickListener(this);
        llPrivacyPolicy.setOnClickListener(this);
        llUserAgreement.setOnClickListener(this);
        llUpdate.setOnClickListener(this);
        tvTitle.setText("");
        // Puts the version label string, two spaces and MyApplication.appVersion into one line.
        tvAppVersion.setText(getString(R.string.version)+"  "+MyApplication.appVersion);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_user_agreement:
                // The key goes into the static MyApplication.h5Key and not a parameter.
                // requestGetH5Url reads it on every call, so a retry after an RSA refresh sends
                // whatever key is stored at that moment.
                MyApplication.h5Key = "userAgreement";
                requestGetH5Url();
                break;
            case R.id.ll_privacy_policy:
                MyApplication.h5Key = "privacyPolicy";
                requestGetH5Url();
                break;
            case R.id.ll_update:
                requestUpdateInfo();
                break;
        }
    }


    /**
     * Asks the server for the page URL for the stored key. On success it opens WebViewActivity
     * with that URL in the "url" extra. On failure it retries, logs out or shows a toast,
     * depending on errCode.
     */
    private void requestGetH5Url(){
        HttpManager.requestGetH5Url(MyApplication.h5Key, new OnGetH5UrlBack() {
            @Override
            public void backSuccess(String url) {
                Intent intent = new Intent(AppInfoActivity.this,WebViewActivity.class);
                intent.putExtra("url",url);
                startActivity(intent);
            }

            @Override
            public void backFail(int errCode, String errMsg) {
                if(errCode == 100006 || errCode == 100009){
                    // Refreshes the RSA key through MyApplication, then repeats the whole request
                    // if the refresh succeeds. A failed refresh only shows its own error message.
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestGetH5Url();
                        }
                        @Override
                        public void backFail(int errCode, String errMsg) {
                            ToastUtils.showToastView(AppInfoActivity.this, errMsg);
                        }
                    });
                }else if(errCode == 100010){
                    // Code 100010 marks the user as logged out in shared preferences
                    // ("login_state" = "logout") and opens the foreign or domestic login screen,
                    // chosen by DebugInfo.isForeign. It then finishes this screen.
                    ToastUtils.showToastView(AppInfoActivity.this,getString(R.string.login_error));
                    SharedPreferencesUtils.getInstance(AppInfoActivity.this).save("login_state","logout");
                    if(DebugInfo.isForeign){
                        startActivity(new Intent(AppInfoActivity.this, LoginForeignActivity.class));
                    }else{
                        startActivity(new Intent(AppInfoActivity.this, LoginActivity.class));
                    }
                    finish();
                }else{
                    ToastUtils.showToastView(AppInfoActivity.this,errMsg);
                }
            }
        });
    }


    private void requestUpdateInfo(){
        // Sends the package name and the installed version name. The callback has three outcomes:
        // a failure, a plain backSuccess() when no update exists, and a backSuccess with update
        // details that leads to showApkUpdateInfo.
        HttpManager.requestUpdateInfo(getPackageName(),MySystemUtils.getAppVersionName(AppInfoActivity.this), new OnApkUpdateBack() {
            @Override
            public void backFailed(int errCode, String errMsg) {
                if(errCode == 100006 || errCode == 100009){
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestUpdateInfo();
                        }
                        @Override
                        public void backFail(int errCode, String errMsg) {
                            ToastUtils.showToastView(AppInfoActivity.this, errMsg);
                        }
                    });
                }else if(errCode == 100010){
                    ToastUtils.showToastView(AppInfoActivity.this,getString(R.string.login_error));
                    SharedPreferencesUtils.getInstance(AppInfoActivity.this).save("login_state","logout");
                    if(DebugInfo.isForeign){
                        startActivity(new Intent(AppInfoActivity.this, LoginForeignActivity.class));
                    }else{
                        startActivity(new Intent(AppInfoActivity.this, LoginActivity.class));
                    }
                    finish();
                }else{
                    ToastUtils.showToastView(AppInfoActivity.this,errMsg);
                }
            }

            @Override
            public void backSuccess() {
                ToastUtils.showToastView(AppInfoActivity.this,getString(R.string.app_not_update));
            }

            @Override
            public void backSuccess(String versionCode, String apkUrl, String updateContent, long mApkSize,boolean isForce) {
                // Copies the server's update fields into an ApkUpdateInfo for the dialog. The
                // isForce flag is passed on separately.
                ApkUpdateInfo info = new ApkUpdateInfo();
                info.url = apkUrl;
                info.apkSize = mApkSize;
                info.updateContent = updateContent;
                info.versionCode = versionCode;
                showApkUpdateInfo(info,isForce);
            }
        });
    }


    private void showApkUpdateInfo(final ApkUpdateInfo info,boolean isForce){
        // If a dialog from an earlier check is still showing, the new result is dropped instead of
        // stacking a second dialog.
        if(dialog!=null&&dialog.isShowing()){
            return;
        }
        dialog = new AppUpdateDialog(AppInfoActivity.this,info,isForce);
        // Neither the back key nor a touch outside closes the dialog, so it can only be left
        // through its own buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnClickListener(new AppUpdateDialog.onClickListener() {
            @Override
            public void onMoreClick() {
            }

            @Override
            public void onUpdateClick() {
                mFileInfo = new FileInfo();
                mFileInfo.url = info.url;
                mFileInfo.size = info.apkSize;
                String fileName = null;
                // The file name is the last '/' segment of the URL, kept only if it ends in
                // ".apk". For example, "files/app.apk" gives "app.apk", but "files/get?id=3" gives
                // "get?id=3", which is rejected, so "base.apk" is used. An empty URL gives one
                // empty segment and also falls back to "base.apk".
                String[] strSplit =  info.url.split("/");
                if(strSplit.length > 0){
                    fileName =  strSplit[strSplit.length-1];
                    if(StringUtils.isEmpty(fileName) || !fileName.endsWith(".apk")){
                        fileName = null;
                    }
                }
                if(StringUtils.isEmpty(fileName)){
                    fileName = "base.apk";
                }
                // The APK is saved in a fixed folder under the external storage root. Install
                // later reads it from this same localPath.
                String path = Environment.getExternalStorageDirectory()+"/OKScooter/" + fileName;
                mFileInfo.localPath = path;
                if(loadManager == null){
                    loadManager = LoadManager.getInstance();
                }
                loadManager.startLoad(mFileInfo);
                // The progress dialog opens right after the download starts, and the load events
                // then drive its state.
                showLoadProgressDialog();
            }
        });
        dialog.show();
    }

    private void showLoadProgressDialog(){
        if(dialogLoadProgress!=null&&dialogLoadProgress.isShowing()){
            return;
        }
        dialogLoadProgress = new DialogLoadProgress(this);
        dialogLoadProgress.setCanceledOnTouchOutside(false);
        // Cancel and stop both stop the download. Resume restarts it with the latest mFileInfo.
        // Install hands mFileInfo.localPath to InstallUtils.
        dialogLoadProgress.setOnLoadProgressListener(new OnLoadProgressListener() {
            @Override
            public void onCancel() {
                loadManager.stopLoad(mFileInfo);
            }

            @Override
            public void stopLoad() {
                loadManager.stopLoad(mFileInfo);
            }

            @Override
            public void resumeLoad() {
                loadManager.startLoad(mFileInfo);
            }

            @Override
            public void install() {
                InstallUtils.normalInstall(AppInfoActivity.this,mFileInfo.localPath);
            }
        });
        dialogLoadProgress.show();
    }


    /**
     * Runs on the main thread, so it may touch the dialog directly. Codes 0 and 2 show loading, 1
     * and 5 show failed, 3 shows paused and 6 shows done, each with the event's percent. Code 4
     * closes the dialog. Any other code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadChangeEvent(OnLoadEvent event) {
        if(event==null){
            return;
        }
        switch(event.code){
            case 0:
            case 2:
                FileInfo fileInfo = (FileInfo) event.obj;
                // Events for other downloads are filtered out by URL. A match also becomes the new
                // mFileInfo, even when the dialog is hidden.
                if(fileInfo.url.equals(mFileInfo.url)){
                    mFileInfo = fileInfo;
                    if(dialogLoadProgress!=null&&dialogLoadProgress.isShowing()){
                        dialogLoadProgress.setLoadState(DialogLoadProgress.STATE_LOADING,fileInfo.getPercent());
                    }
                }
                break;
            case 1:
            case 5:
                FileInfo reFileInfo = (FileInfo) event.obj;
                if(reFileInfo.url.equals(mFileInfo.url)){
                    mFileInfo = reFileInfo;
                    if(dialogLoadProgress!=null&&dialogLoadProgress.isShowing()){
                        dialogLoadProgress.setLoadState(DialogLoadProgress.STATE_FAILED,reFileInfo.getPercent());
                    }
                }
                break;
            case 3:
                FileInfo pauseFileInfo = (FileInfo) event.obj;
                if(pauseFileInfo.url.equals(mFileInfo.url)){
                    mFileInfo = pauseFileInfo;
                    if(dialogLoadProgress!=null&&dialogLoadProgress.isShowing()){
                        dialogLoadProgress.setLoadState(DialogLoadProgress.STATE_PAUSED,pauseFileInfo.getPercent());

                    }
                }
                break;
            case 4:
                // Unlike the other codes, code 4 reads no FileInfo and does no URL check, so it
                // closes the dialog whichever download it came from.
                if(dialogLoadProgress!=null&&dialogLoadProgress.isShowing()){
                    dialogLoadProgress.dismiss();
                }
                break;
            case 6:
                FileInfo doneFileInfo = (FileInfo) event.obj;
                if(doneFileInfo.url.equals(mFileInfo.url)){
                    mFileInfo = doneFileInfo;
                    if(dialogLoadProgress!=null&&dialogLoadProgress.isShowing()){
                        dialogLoadProgress.setLoadState(DialogLoadProgress.STATE_DONE,doneFileInfo.getPercent());
                    }
                }
                break;
        }
    }


    @Override
    protected int getResId() {
        // BaseActivity inflates this layout. The findView, initView and initData hooks above then
        // work on its views.
        return R.layout.activity_app_info;
    }
}
