/*
 * Shows the signed-in user's profile (display name, avatar, region) and lets the user change the
 * nickname or replace the avatar. User info is fetched once when the data is initialised, and the
 * views are filled in its callback. Tapping the avatar opens a bottom popup that either picks from
 * the album (result 1) or, after a camera permission check (request 3), captures a photo (result
 * 2). Both routes end in requestUploadImage, which uploads the file at mCurrentPhotoPath. The
 * upload then saves the new head URL through requestChangeInfo and posts a UserInfoChangeEvent,
 * which this activity also receives to refresh its own views.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.bean.PersonalInfo;
import com.elrofen.app.bleoverseascontrol.bean.event.UserInfoChangeEvent;
import com.elrofen.app.bleoverseascontrol.data.AccountData;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.UserHttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnChangePersonInfoBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnUpLoadPhotoBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.user.OnUserInfoBack;
import com.elrofen.app.bleoverseascontrol.util.FileUtils;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.custom.CircleImageView;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.utils.StringUtils;
import com.elrofen.baseapp.utils.ToastUtil;
import com.elrofen.baseapp.view.activity.BaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Account setting of user person
 */
public class UserInfoConfigForeignActivity extends BaseActivity implements View.OnClickListener{
    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivEditor;
    private CircleImageView civUser;
    private TextView tvName,tvRegion;
    /**
     * URI handed to the camera as EXTRA_OUTPUT, so the camera app writes the captured image into
     * the file made by createImageFile.
     */
    private Uri imageUri;
    /**
     * Absolute path of the image to upload. The album branch of onActivityResult sets it, and
     * createImageFile sets it before the camera is launched; the gif check and requestUploadImage
     * read it afterwards.
     */
    private String mCurrentPhotoPath;
    private LinearLayout llName;
    /**
     * Paths passed to the upload call; both upload callbacks empty it, so it holds at most the one
     * path of the upload in flight.
     */
    private List<String> files = new ArrayList<>();
    /**
     * Most recently created loading dialog; each showProgressDialog call replaces the reference,
     * so hideProgressDialog closes only the latest one.
     */
    private Dialog loadDialog;
    private final static String TAG = "UserInfoConfigForeignAc";
    @Override
    protected void findView() {
        // These IDs must exist in the layout returned by getResId, because initView attaches
        // listeners to these fields.
        civUser = findViewById(R.id.civ_user);
        tvName = findViewById(R.id.tv_name);
        tvRegion = findViewById(R.id.tv_region);
        ivEditor = findViewById(R.id.iv_editor);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        llName = findViewById(R.id.ll_name);
    }

    @Override
    protected void initData() {
        // Only starts the request; the views are filled in requestUserInfo's success callback.
        requestUserInfo();
    }

    @Override
    protected void initView() {
        ivEditor.setOnClickListener(this);
        civUser.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        llName.setOnClickListener(this);
        tvTitle.setText(R.string.per_info);

        //register eventBus
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

    }

    @Override
    protected int getResId() {
        return R.layout.activity_user_info_config_foreign;
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        // The edit icon and the name row open the same editor, both with modify set to nickName.
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_editor:
                intent = new Intent(this, UserInfoInputActivity.class);
                intent.putExtra("modify", "nickName");
                startActivity(intent);
                break;
            case R.id.civ_user:
                showPopupWindow();
                break;
            case R.id.ll_name:
                intent = new Intent(this, UserInfoInputActivity.class);
                intent.putExtra("modify", "nickName");
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * Show PopupWindow on bottom of activity (select album or take photo)
     */
    private void showPopupWindow() {
        // Inflated with no parent; the popup's own width and height settings below decide its
        // size.
        @SuppressLint("InflateParams") View contentView = View.inflate(this, R.layout.popup_image, null);
        TextView tvPhoto = contentView.findViewById(R.id.tv_photo);
        TextView tvCancel = contentView.findViewById(R.id.tv_cancel);
        TextView tvCamera = contentView.findViewById(R.id.tv_camera);
        final PopupWindow popupWindow = new PopupWindow(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.anim_popup_dir);
        // Focusable plus outside-touchable lets a tap outside or the back key dismiss the popup,
        // which then runs the dismiss listener.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        tvPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 routes the picked image to the album branch of onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent,1);
                popupWindow.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initCamera();
                popupWindow.dismiss();
            }
        });
        // Each way of closing the popup (either button, cancel, or a tap outside) passes through
        // here and restores full window opacity.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.alpha = 1;
                getWindow().setAttributes(attributes);
            }
        });
        // Dims the activity to half opacity while the popup is shown; onDismiss resets it.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.alpha = 0.5f;
        getWindow().setAttributes(attributes);
        // Anchored to the bottom edge and lifted 50 pixels from it.
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 50);
        popupWindow.update();
    }

    /**
     * handle photo picked from album (1) or taken by camera (2)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, such as backing out of the gallery or camera, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        Uri uri = data.getData();
                        // FileUtils turns the content URI into a local File, so the upload can
                        // work with a filesystem path.
                        File file = FileUtils.uriToFile(uri, this);
                        mCurrentPhotoPath = file.getAbsolutePath();
                        if (!StringUtils.isEmpty(mCurrentPhotoPath)) {
                            // don't support gif
                            if (mCurrentPhotoPath.endsWith(".gif")){
                                ToastUtils.showToastView(this,getString(R.string.gif_not_up));
                            } else {
                                requestUploadImage();
                            }

                        } else {
                            LogUtils.i(TAG,"filePath is null");
                        }
                    }
                    break;
                // The camera writes to the file chosen in createImageFile, so the path comes from
                // mCurrentPhotoPath rather than from the returned intent.
                case 2:
                    if (data != null){
                        Uri uri = data.getData();
                    }

                    // A path set by createImageFile ends in .jpg, so a camera capture takes the
                    // upload branch.
                    if (mCurrentPhotoPath.endsWith(".gif")){
                        ToastUtils.showToastView(this,getString(R.string.gif_not_up));
                    } else {
                        requestUploadImage();
                    }

                    break;
            }
        }

    }

    /**
     * check camera permission before taking photo
     */
    private void initCamera(){
        // If permission is already granted, this goes straight to the capture in requestSuccess.
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            // Illustrate the reason for the application to apply for this permission,
            // or whether it is the first time to apply
            // Two cases:
            // The first time you apply for a certain permission, return false, and if the user rejects the permission,
            // return true without reminder
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Explain Why You Need Permissions
                new AlertDialog.Builder(this)
                        .setTitle("title")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Code 3 is the only request code onRequestPermissionsResult
                                // handles.
                                ActivityCompat.requestPermissions(UserInfoConfigForeignActivity.this,new String[] {Manifest.permission.CAMERA}, 3);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                requestFail();
                            }
                        })
                        .create().show();


            } else {
                // Apply for permission directly
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 3);
            }


        } else {
            requestSuccess();
        }
    }

    /**
     * handle camera permission result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as when the request is interrupted, counts as a denial.
        if (requestCode == 3 ){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                requestSuccess();

            } else {

                requestFail();
            }
        }
    }

    /**
     * after getting photo's permission
     */
    private void requestSuccess() {
        // If no app can handle ACTION_IMAGE_CAPTURE, nothing is launched and no message is shown.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = createImageFile();
            if (photoFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(this, "com.elrofen.app.bleoverseascontrol.fileprovider", photoFile);
                } else {
                    imageUri = Uri.fromFile(photoFile);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            }
            // Request code 2 sends the result to the camera branch of onActivityResult.
            startActivityForResult(intent,2);
        }
    }

    /**
     * Request denied access permission
     */
    private void requestFail() {

        ToastUtil.showShort(this,"no permission");
    }

    /**
     * create photo file in its folder
     */
    private File createImageFile() {
        // Target folder is photoTest under the external storage root; mkdirs' result is not
        // checked.
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "photoTest" + File.separator);
        if (!folder.exists()){
            folder.mkdirs();
        }
        // Setting mCurrentPhotoPath here is what lets the camera branch of onActivityResult find
        // the photo.
        File imageFile = new File(folder, generateFileName());
        mCurrentPhotoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * create photo name
     */
    private static String generateFileName() {
        // Timestamp uses pattern yyyyMMdd_HHmmss in the default locale, so names are unique only
        // to the second.
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        return imageFileName;
    }

    /**
     * loading animation
     */
    public void showProgressDialog(String msg) {
        // Each call creates a new dialog; an earlier one not yet closed is no longer referenced.
        loadDialog = LoadDialog.createLoadingDialog(this,msg);
    }

    /**
     * close loading
     */
    public void hideProgressDialog(){
        LoadDialog.closeDialog(loadDialog);
    }

    /**
     * upload photo
     */
    private void requestUploadImage(){
        // The path goes in the shared list that is passed to the upload; both answers clear it so
        // no path is sent again.
        files.add(mCurrentPhotoPath);
        // The same loading dialog covers the upload; requestChangeInfo later shows its own.
        showProgressDialog(getString(R.string.loading));
        HttpManager.requestUploadImg(files, new OnUpLoadPhotoBack() {
            @Override
            public void backSuccess(List<String> urls) {
                // The list is emptied before anything else so a later upload starts from only its
                // own path.
                files.clear();
                hideProgressDialog();
                // Each URL overwrites head in turn, so the last one wins; an empty list leaves the
                // previous head unchanged.
                for (int i=0;i<urls.size();i++){
                    AccountData.info.head = urls.get(i);
                }
                // load photo
                Glide.with(UserInfoConfigForeignActivity.this).load(AccountData.info.head).into(civUser);
                // update photo
                requestChangeInfo();
            }

            @Override
            public void backFail(int code, String msg) {
                files.clear();
                hideProgressDialog();
                ToastUtils.showToastView(UserInfoConfigForeignActivity.this, msg);
            }
        });
    }

    /**
     * request updata personal information
     */
    private void requestChangeInfo() {
        // Sends the whole AccountData.info, which now carries the new head URL.
        showProgressDialog(getString(R.string.loading));
        HttpManager.requestChangePersonInfo(AccountData.info, new OnChangePersonInfoBack() {
            @Override
            public void backSuccess() {
                hideProgressDialog();
                // sendEventBus, refresh information
                EventBus.getDefault().post(new UserInfoChangeEvent(AccountData.info));

            }

            @Override
            public void backFail(int code, String msg) {
                LogUtils.i(TAG,"修改个人信息失败：" + code + " ，" + msg);
                // Codes 100006 and 100009 fetch RSA data through MyApplication and then run this
                // request again; if that fetch fails, its message is shown.
                if (code == 100006 || code == 100009){

                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            // The dialog is closed before the retry, because the retry opens a new
                            // one.
                            hideProgressDialog();
                            requestChangeInfo();
                        }

                        @Override
                        public void backFail(int code, String msg) {
                            hideProgressDialog();
                            ToastUtils.showToastView(UserInfoConfigForeignActivity.this, msg);
                        }
                    });

                } else if (code == 100010){
                    hideProgressDialog();
                    ToastUtils.showToastView(UserInfoConfigForeignActivity.this,getString(R.string.login_error));
                    SharedPreferencesUtils.getInstance(UserInfoConfigForeignActivity.this)
                            .save("login_state","logout");
                    startActivity(new Intent(UserInfoConfigForeignActivity.this, LoginForeignActivity.class));
                } else {
                    hideProgressDialog();
                    ToastUtils.showToastView(UserInfoConfigForeignActivity.this, msg);
                }
            }
        });

    }

    /**
     * cancel operation
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here instead of by super: the dialog is closed and the activity
        // finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideProgressDialog();
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * request for User Information acquisition
     */
    private void requestUserInfo(){
        showProgressDialog(getString(R.string.get_persion_info));
        UserHttpManager.requestGetUserInfo(new OnUserInfoBack() {
            @Override
            public void backSuccess(List<PersonalInfo> info) {
                hideProgressDialog();
                PersonalInfo userInfo = new PersonalInfo();
                // The last element of the list wins. On an empty list userInfo stays a new
                // PersonalInfo, so the views show its default field values.
                for (int i=0;i<info.size();i++){
                    userInfo = info.get(i);
                }
                // update nick name
                if (StringUtils.isEmpty(userInfo.nickName)){
                    // Falls back to the mobile number when no nickname is set.
                    tvName.setText(userInfo.mobile);
                } else {
                    tvName.setText(userInfo.nickName);
                }

                // update head photo
                if (!StringUtils.isEmpty(userInfo.head)){
                    Glide.with(UserInfoConfigForeignActivity.this).load(userInfo.head).into(civUser);
                } else {
                    // head_80 is the placeholder avatar used when there is no head URL.
                    civUser.setImageResource(R.mipmap.head_80);
                }

                // update region
                if (!StringUtils.isEmpty(userInfo.region)){
                    tvRegion.setText(userInfo.region);
                }

            }

            @Override
            public void backFail(int code, String msg) {
                // The dialog is closed for every failure code; codes other than the three checked
                // below fail without a message.
                hideProgressDialog();
                if (code == 100006 || code == 100009){
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            // The fetch is retried after the RSA request succeeds; an RSA failure
                            // is silent on this path.
                            requestUserInfo();
                        }

                        @Override
                        public void backFail(int code, String msg) {

                        }
                    });

                }  else if (code == 100010){
                    ToastUtils.showToastView(UserInfoConfigForeignActivity.this,getString(R.string.login_error));
                    SharedPreferencesUtils.getInstance(UserInfoConfigForeignActivity.this)
                            .save("login_state","logout");
                    // DebugInfo.isForeign picks the login screen, and this activity then finishes
                    // so the stale profile is not shown.
                    if (DebugInfo.isForeign){
                        startActivity(new Intent(UserInfoConfigForeignActivity.this, LoginForeignActivity.class));
                    } else {
                        startActivity(new Intent(UserInfoConfigForeignActivity.this, LoginActivity.class));
                    }

                    finish();
                }

            }

        });
    }

    /**
     * unregister eventBus
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in initView, so a destroyed activity stops receiving
        // events.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * update views after personal information changed
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChangeEvent(UserInfoChangeEvent userInfoChangeEvent){
        // Ignores a null event; the info inside is read without a null check.
        if (userInfoChangeEvent == null){
            return;
        }
        PersonalInfo info = userInfoChangeEvent.getInfo();
        // update nickname
        tvName.setText(info.nickName);

        // update head photo
        if (!StringUtils.isEmpty(info.head)){
            // Same avatar rule as in requestUserInfo: load the URL, otherwise show the head_80
            // placeholder.
            Glide.with(this).load(info.head).into(civUser);
        } else {
            civUser.setImageResource(R.mipmap.head_80);
        }

        // update region
        if (!StringUtils.isEmpty(info.region)){
            tvRegion.setText(info.region);
        }

    }
}
