/*
 * Guides the user through three steps on one screen, choosing sex, then a birth date, then an
 * avatar and nickname, and sends the collected PersonalInfo to the server. The date and avatar
 * steps are overlays (clDate, clHead) shown over the sex step, tracked by the isDate and isHead
 * flags, so both the back icon and the hardware back key retreat one step at a time before
 * returning to LoginActivity. Picking an avatar opens a bottom sheet added to the window's decor
 * view, launches the gallery, uploads the chosen file and stores the returned address in
 * info.head. The date picker is rebuilt each time it opens, after global picker defaults are
 * written. Submission refreshes the RSA key and resends on two server codes, and a successful
 * submit or a skip from the last step goes to MainActivity.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.PersonalInfo;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnChangePersonInfoBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.login.OnUpLoadPhotoBack;
import com.elrofen.app.bleoverseascontrol.util.FileUtils;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.util.ValidatorUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.main.MainActivity;
import com.elrofen.app.bleoverseascontrol.view.custom.CircleImageView;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.app.bleoverseascontrol.view.dialog.PickerDialog;
import com.elrofen.baseapp.utils.DateUtils;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.utils.StringUtils;
import com.elrofen.baseapp.utils.ToastUtil;
import com.elrofen.baseapp.utils.ViewUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;
import com.elrofen.pickerview.dialog.IGlobalDialogCreator;
import com.elrofen.pickerview.dialog.IPickerDialog;
import com.elrofen.pickerview.picker.BasePicker;
import com.elrofen.pickerview.picker.TimePicker;
import com.elrofen.pickerview.util.Util;
import com.elrofen.pickerview.widget.DefaultCenterDecoration;
import com.elrofen.pickerview.widget.PickerView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** 个人信息 */
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {
  private static final String TAG = "PersonalInfoActivity";

  private TextView tvTitle, tvNext, tvSkip, tvDate, tvNextDate, tvSkipDate, tvNextHead, tvSkipHead;
  private ImageView ivBack, ivMale, ivFemale, ivDate;
  private ConstraintLayout clDate, clHead;
  private LinearLayout llMale, llFemale, llHead;
  private CircleImageView ivHead;
  private EditText etNickName;
  private Dialog loadDialog;
  private ViewGroup rootView, contentContainer;

  /**
   * Collects the answers from every step and is sent whole by requestChangeInfo: sex is "1", "0"
   * or "", time is "yyyy-MM-dd" or "", and head is the uploaded image address or "".
   */
  private PersonalInfo info;

  /**
   * Passed as the camera's EXTRA_OUTPUT in requestSuccess, and used in onActivityResult as the
   * image location when the camera result carries no data URI.
   */
  private Uri tempUri;

  /**
   * isDate is true while the date overlay is shown and isHead while the avatar overlay is shown;
   * onClick and onKeyDown read them to decide which step back should leave.
   */
  private boolean isDate = false, isHead = false;
  /**
   * Paths waiting for upload; both upload callbacks clear it, so each gallery pick sends only the
   * newly chosen file.
   */
  private List<String> files = new ArrayList<>();

  /**
   * Set by startPhotoZoom as the crop target file and its file URI.
   */
  private File imageFile = null;
  private Uri imageUri = null;

  @Override
  protected int getResId() {
    return R.layout.activity_personal_info;
  }

  @Override
  protected void findView() {
    tvTitle = findViewById(R.id.tv_title);
    ivBack = findViewById(R.id.iv_back);
    llMale = findViewById(R.id.ll_male);
    llFemale = findViewById(R.id.ll_female);
    ivMale = findViewById(R.id.iv_male);
    ivFemale = findViewById(R.id.iv_female);
    tvNext = findViewById(R.id.tv_next);
    tvSkip = findViewById(R.id.tv_skip);
    clDate = findViewById(R.id.cl_date);
    tvDate = findViewById(R.id.tv_date);
    ivDate = findViewById(R.id.iv_date);
    tvNextDate = findViewById(R.id.tv_next_date);
    tvSkipDate = findViewById(R.id.tv_skip_date);
    clHead = findViewById(R.id.cl_head);
    llHead = findViewById(R.id.ll_head);
    ivHead = findViewById(R.id.iv_head);
    etNickName = findViewById(R.id.et_nick_name);
    tvNextHead = findViewById(R.id.tv_next_head);
    tvSkipHead = findViewById(R.id.tv_skip_head);
  }

  @Override
  protected void initData() {
    // A fresh PersonalInfo whose fields start unset and are filled in as the user moves through
    // the steps.
    info = new PersonalInfo();

    // Only the first matching rule is applied per change, but setText fires afterTextChanged
    // again, so the corrected text is checked against the remaining rules; for example "ab cd efgh
    // ij" (13 chars) is cut to "ab cd ef", then the next pass strips the spaces to "abcdef".
    etNickName.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable s) {
            if (ValidatorUtils.isEmoji(s.toString())) {
              ToastUtils.showToastView(
                  PersonalInfoActivity.this, getString(R.string.nickname_not_emoji));
              // Keeps only characters inside the listed ranges and line breaks, and removes every
              // other character.
              String nickName =
                  s.toString()
                      .replaceAll(
                          "[^ -~\u00A0-\u00BE\u2E80-\uA4CF\uF900-\uFAFF\uFE30-\uFE4F\uFF00-\uFFEF\u0080-\u009F\u2000-\u201f\u2026\u2022\u20ac\r\n]",
                          "");
              etNickName.setText(nickName);
              // setText moves the cursor to the start, so it is put back at the end to let typing
              // continue naturally.
              etNickName.setSelection(nickName.length());
            } else if (s.length() > 8) {
              ToastUtils.showToastView(
                  PersonalInfoActivity.this, getString(R.string.nickname_length_max));
              // The limit counts UTF-16 units, so a character outside the Basic Multilingual Plane
              // counts as two.
              String shortName = s.toString().substring(0, 8);
              etNickName.setText(shortName);
              etNickName.setSelection(shortName.length());
            } else if (s.toString().contains(" ")) {
              ToastUtils.showToastView(
                  PersonalInfoActivity.this, getString(R.string.nickname_not_space));
              String trim = s.toString().replace(" ", "");
              etNickName.setText(trim);
              etNickName.setSelection(trim.length());
            }
          }
        });
  }

  @Override
  protected void initView() {
    ivBack.setOnClickListener(this);
    llMale.setOnClickListener(this);
    llFemale.setOnClickListener(this);
    tvNext.setOnClickListener(this);
    tvSkip.setOnClickListener(this);

    ivDate.setOnClickListener(this);
    tvNextDate.setOnClickListener(this);
    tvSkipDate.setOnClickListener(this);

    llHead.setOnClickListener(this);
    tvNextHead.setOnClickListener(this);
    tvSkipHead.setOnClickListener(this);

    tvTitle.setText("");

    // Always starts on the sex step with both overlays hidden, whatever state a previous run left.
    isDate = false;
    isHead = false;
    ViewUtils.hideView(clDate);
    ViewUtils.hideView(clHead);

    // Male is highlighted, but info.sex stays unset until a sex is tapped or tv_next defaults it
    // to "1".
    ivMale.setImageResource(R.mipmap.male_blue);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_back:
        // Clears only the data of the step being left: leaving the avatar step wipes nickname and
        // head, while leaving the date step wipes time and restores the placeholder text, which
        // tv_next_date relies on to detect that no date was picked.
        if (isHead) {
          ViewUtils.showView(clDate);
          ViewUtils.hideView(clHead);
          etNickName.setText("");
          info.nickName = "";
          info.head = "";
          ivHead.setBackgroundResource(R.mipmap.head);
          ivHead.setImageDrawable(null);
          isHead = false;
        } else if (isDate) {
          ViewUtils.hideView(clDate);
          tvDate.setText(R.string.tv_date);
          tvDate.setTextColor(Color.parseColor("#B2B2B2"));
          info.time = "";
          isDate = false;
        } else {
          startActivity(new Intent(this, LoginActivity.class));
          finish();
        }
        break;

      case R.id.ll_male:
        ivMale.setImageResource(R.mipmap.male_blue);
        ivFemale.setImageResource(R.mipmap.female);
        info.sex = "1";
        break;

      case R.id.ll_female:
        ivFemale.setImageResource(R.mipmap.female_blue);
        ivMale.setImageResource(R.mipmap.male);
        info.sex = "0";
        break;

      // Defaults to "1" when nothing was tapped, matching the male icon highlighted in initView.
      case R.id.tv_next:
        isDate = true;
        ViewUtils.showView(clDate);
        if (StringUtils.isEmpty(info.sex)) {
          info.sex = "1";
        }
        break;

      case R.id.tv_skip:
        isDate = true;
        ViewUtils.showView(clDate);
        // Skipping discards any sex already tapped and sends an empty value.
        info.sex = "";
        break;

      case R.id.iv_date:
        showPickerView();
        break;

      case R.id.tv_next_date:
        isHead = true;
        // Copies the picked date; while tvDate still shows the R.string.tv_date text, none was
        // picked.
        info.time = tvDate.getText().toString();
        if (info.time.equals(getString(R.string.tv_date))) {
          info.time = "";
        }
        ViewUtils.showView(clHead);
        ViewUtils.hideView(clDate);
        break;

      case R.id.tv_skip_date:
        isHead = true;
        ViewUtils.showView(clHead);
        ViewUtils.hideView(clDate);
        info.time = "";
        break;

      case R.id.ll_head:
        // Hides the keyboard first so it does not cover the bottom sheet opened next.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etNickName.getWindowToken(), 0);
        showTypeDialog();
        break;

      case R.id.tv_next_head:
        // The nickname is read only at submit time and may be empty; the TextWatcher has already
        // enforced its format.
        info.nickName = etNickName.getText().toString();
        // The dialog stays up until a requestChangeInfo callback hides it.
        showProgressDialog(getString(R.string.persion_info));
        requestChangeInfo();
        break;

      case R.id.tv_skip_head:
        // Goes straight to MainActivity without calling requestChangeInfo, so sex and date chosen
        // earlier are not sent.
        startActivity(new Intent(this, MainActivity.class));
        finish();
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Code 1 comes from the gallery pick in showTypeDialog and code 2 from the camera launch in
    // requestSuccess.
    switch (requestCode) {
      case 1: // 请求相册
        if (resultCode == RESULT_OK) {
          if (data != null) {
            Uri uri = data.getData();
            // A path ending in ".gif" is refused before anything is queued or uploaded.
            File file = FileUtils.uriToFile(uri, this);
            if (file.getPath().endsWith(".gif")) {
              ToastUtils.showToastView(this, getString(R.string.gif_not_up));
              return;
            }
            files.add(file.getPath());
            showProgressDialog(getString(R.string.img_upload));
            requestUpLoadImg();
          }
        }
        break;
      case 2: // 请求相机
        if (resultCode == RESULT_OK) {
          // Prefers the URI in the result intent, then falls back to tempUri; the image is only
          // shown in ivHead and is neither uploaded nor stored in info.head.
          Uri uri = null;
          if (data != null && data.getData() != null) {
            uri = data.getData();
          }
          if (uri == null) {
            if (tempUri != null) {
              uri = tempUri;
            }
          }
          LogUtils.i(TAG, "打开相机 : " + uri);
          ivHead.setImageURI(uri);
        } else {
          LogUtils.i(TAG, "打开相机 : no data");
        }
        break;
    }
  }

  /**
   * Builds, but does not launch, a square crop request of 88 by 88 pixels written as JPEG to
   * head.jpg under /ylIcon, and records that file in imageFile and imageUri.
   */
  private Intent startPhotoZoom(Uri uri) {
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setDataAndType(uri, "image/*");
    intent.putExtra("crop", "true");
    intent.putExtra("scale", true);
    intent.putExtra("aspectX", 1);
    intent.putExtra("aspectY", 1);
    intent.putExtra("outputX", 88);
    intent.putExtra("outputY", 88);
    intent.putExtra("return-data", false);
    imageFile = FileUtils.createFileIfNeed("/ylIcon", "head.jpg");
    imageUri = Uri.fromFile(imageFile);
    if (imageUri != null) {
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
      intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    }
    return intent;
  }

  /** 显示加载load */
  public void showProgressDialog(String str) {
    // Each call replaces the stored dialog, so hideProgressDialog closes only the most recently
    // created one.
    loadDialog = LoadDialog.createLoadingDialog(this, str);
  }

  /** 隐藏加载load */
  public void hideProgressDialog() {
    LoadDialog.closeDialog(loadDialog);
  }

  private ViewGroup decorView = null;
  private TimePicker mTimePicker;

  /**
   * Inflates the shade layout over the whole window, anchors its content container to the bottom,
   * then inflates the given layout into that container; rootView keeps only the latest overlay,
   * which is the one dismissViewGroup removes.
   */
  private void initViewGroup(int resource) {
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    LayoutInflater inflater = LayoutInflater.from(this);
    if (decorView == null) {
      decorView = (ViewGroup) getWindow().getDecorView();
    }
    // 将当前内容视图区域添加到decorView中去
    rootView = (ViewGroup) inflater.inflate(R.layout.tools_base_shade, decorView, false);
    rootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // 总的包容布局
    contentContainer = rootView.findViewById(R.id.content_container);
    contentContainer.setLayoutParams(params);
    decorView.addView(rootView);
    // 将选择的或输入框布局添加到容器里面去
    LayoutInflater.from(this).inflate(resource, contentContainer);
  }

  private void dismissViewGroup() {
    // The removal is posted so it runs after the current click has finished dispatching through
    // the overlay's views.
    decorView.post(
        new Runnable() {
          public void run() {
            decorView.removeView(rootView);
          }
        });
  }

  /** "yyyy-MM-dd" */
  public static final java.text.DateFormat sSimpleDateFormat =
      new SimpleDateFormat("yyyy-MM-dd");

  private int mCurrYear;

  private void showPickerView() {
    initDefaultPicker();

    Calendar calendar = Calendar.getInstance();
    // The Calendar read here is the "now" against which the picked day is checked, so the limit is
    // fixed when the picker opens.
    mCurrYear = calendar.get(Calendar.YEAR);

    // 7: 年、月、日
    mTimePicker =
        new TimePicker.Builder(this, 7, new TimePicker.OnTimeSelectListener() {
          @Override
          public void onTimeSelect(TimePicker picker, Date date) {
            // Formatting and re-parsing drops the time of day, leaving local midnight; the wheel
            // keeps the picked value, but a day after the opening moment only shows a toast and
            // leaves tvDate unchanged, so picking tomorrow is rejected while today passes.
            String timeText = sSimpleDateFormat.format(date);
            Date pickedDay;
            try {
              pickedDay = sSimpleDateFormat.parse(timeText);
              mTimePicker.setSelectedDate(pickedDay.getTime());
              if (pickedDay.getTime() > calendar.getTime().getTime()) {
                ToastUtils.showToastView(
                    PersonalInfoActivity.this, PersonalInfoActivity.this.getString(R.string.date_error_info));
                return;
              }
              tvDate.setText(timeText);
              tvDate.setTextColor(Color.parseColor("#707070"));
            } catch (ParseException e) {
              e.printStackTrace();
            }
          }
        })
            .setRangDate(631213200000L, 4133912399000L)
            .setTimeMinuteOffset(20)
            .setInterceptor(new BasePicker.Interceptor() {
              @Override
              public void intercept(PickerView view, LinearLayout.LayoutParams params) {
                // Overrides the default of 8 visible rows set in initDefaultPicker for each wheel
                // of this picker.
                view.setVisibleItemCount(7);
                int tag = (int) view.getTag();
              }
            })
            .setFormatter(new TimePicker.DefaultFormatter() {
              @Override
              public CharSequence format(TimePicker picker, int type, int position, long num) {
                // Year, month and day labels use localized strings; any other wheel type falls
                // back to the default formatter.
                if (type == TimePicker.TYPE_YEAR) { // 年
                  return num + PersonalInfoActivity.this.getString(R.string.year);
                }
                if (type == TimePicker.TYPE_MONTH) { // 月
                  return String.format(PersonalInfoActivity.this.getString(R.string.mouth), num);
                }
                if (type == TimePicker.TYPE_DAY) { // 日
                  return String.format(PersonalInfoActivity.this.getString(R.string.day), num);
                }
                return super.format(picker, type, position, num);
              }
            })
            .create();

    // Reopens on the previously chosen date; when tvDate still shows the placeholder the parse
    // fails, date stays null and the wheel starts at DateUtils.getDayTimestamp().
    Date date = null;
    try {
      date = sSimpleDateFormat.parse(tvDate.getText().toString());
    } catch (ParseException e) {
      e.printStackTrace();
    }
    if (date == null) {
      mTimePicker.setSelectedDate(DateUtils.getDayTimestamp());
    } else {
      mTimePicker.setSelectedDate(date.getTime());
    }

    mTimePicker.show();
  }

  /**
   * Writes static defaults on PickerView, BasePicker and DefaultCenterDecoration, which affect
   * every picker created later in the process, so it must run before the Builder's create call.
   */
  private void initDefaultPicker() {
    PickerView.sDefaultVisibleItemCount = 8;
    PickerView.sDefaultItemSize = 35;
    PickerView.sDefaultIsCirculation = false;
    PickerView.sOutTextSize = 16;
    PickerView.sCenterTextSize = 16;
    PickerView.sCenterColor = Color.parseColor("#FF000000");
    PickerView.sOutColor = Color.parseColor("#FF707070");

    int dp20 = Util.dip2px(this, 20);
    BasePicker.sDefaultPaddingRect = new Rect(dp20, 0, dp20, 0);
    BasePicker.sDefaultCanceledOnTouchOutside = false;

    // Every picker created after this uses PickerDialog as its window.
    BasePicker.sDefaultDialogCreator = new IGlobalDialogCreator() {
      @Override
      public IPickerDialog create(Context context) {
        return new PickerDialog();
      }
    };

    DefaultCenterDecoration.sDefaultLineWidth = 1;
    DefaultCenterDecoration.sDefaultLineColor = Color.parseColor("#FFD1D1D1");
    Util.dip2px(this, 10);
    int dpC = Util.dip2px(this, 1);
    // The centre lines extend 1dp beyond the selected row's top and bottom through negative
    // margins.
    DefaultCenterDecoration.sDefaultMarginRect = new Rect(0, -dpC, 0, -dpC);
  }

  /** 上传头像 */
  private void requestUpLoadImg() {
    // Sends every queued path; on success the loop leaves the last returned address in info.head,
    // so with two addresses the second wins, and an empty list leaves head as it was before Glide
    // loads it.
    HttpManager.requestUploadImg(
        files,
        new OnUpLoadPhotoBack() {
          @Override
          public void backSuccess(List<String> imgs) {
            LogUtils.i(TAG, "上传成功");
            files.clear();
            hideProgressDialog();
            for (int i = 0; i < imgs.size(); i++) {
              info.head = imgs.get(i);
            }
            Glide.with(PersonalInfoActivity.this).load(info.head).into(ivHead);
          }

          @Override
          public void backFail(int code, String msg) {
            LogUtils.i(TAG, "上传失败：" + code + " ，" + msg);
            files.clear();
            hideProgressDialog();
            ToastUtils.showToastView(PersonalInfoActivity.this, msg);
          }
        });
  }

  /** 修改用户个人信息 */
  private void requestChangeInfo() {
    // On success the progress dialog from tv_next_head is closed and this screen is replaced by
    // MainActivity.
    HttpManager.requestChangePersonInfo(
        info,
        new OnChangePersonInfoBack() {
          @Override
          public void backSuccess() {
            LogUtils.i(TAG, "修改成功");
            hideProgressDialog();
            startActivity(new Intent(PersonalInfoActivity.this, MainActivity.class));
            finish();
          }

          @Override
          public void backFail(int code, String msg) {
            LogUtils.i(TAG, "修改个人信息失败：" + code + " ，" + msg);
            // 100006 and 100009 fetch a new RSA key and resend the whole request. The progress
            // dialog stays up until that resend finishes, or the key fetch fails.
            if (code == 100006 || code == 100009) {
              // Each failure with these codes triggers another key fetch and full resend; no count
              // of attempts is kept here.
              MyApplication.requestGetRsa(
                  new OnGetRsaBack() {
                    @Override
                    public void backSuccess(int code, int status, String publicKey) {
                      requestChangeInfo();
                    }

                    @Override
                    public void backFail(int code, String msg) {
                      hideProgressDialog();
                      ToastUtils.showToastView(PersonalInfoActivity.this, msg);
                    }
                  });
            } else if (code == 100010) {
              hideProgressDialog();
              ToastUtils.showToastView(
                  PersonalInfoActivity.this, getString(R.string.login_error));
              // Marks the session as logged out before opening LoginActivity; this activity is not
              // finished, so it remains on the back stack.
              SharedPreferencesUtils.getInstance(PersonalInfoActivity.this)
                  .save("login_state", "logout");
              startActivity(new Intent(PersonalInfoActivity.this, LoginActivity.class));
            } else {
              hideProgressDialog();
              ToastUtils.showToastView(PersonalInfoActivity.this, msg);
            }
          }
        });
  }

  /** 选择头像图片 */
  private void showTypeDialog() {
    // The sheet is added to the decor view, so the activity's findViewById can reach its buttons;
    // only the gallery option and cancel are wired.
    initViewGroup(R.layout.alert_take_photo);
    TextView tvPhoto = findViewById(R.id.tv_photo);
    TextView tvCancel = findViewById(R.id.tv_cancel);

    tvCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissViewGroup();
      }
    });
    tvPhoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Launches the gallery with request code 1 and then removes the sheet, whose result is
        // handled in onActivityResult.
        startActivityForResult(albumIntent, 1);
        dismissViewGroup();
      }
    });
  }

  /** 检查相机权限 */
  private void initCamera() {
    // Asks for the camera permission only when it is missing, showing a rationale dialog first
    // when the platform suggests one; once granted, the camera opens through requestSuccess.
    if (ActivityCompat.checkSelfPermission(this, "android.permission.CAMERA")
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
        new AlertDialog.Builder(this)
            .setTitle("title")
            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(
                    PersonalInfoActivity.this, new String[] {"android.permission.CAMERA"}, 2);
              }
            })
            .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                requestFail();
              }
            })
            .create()
            .show();
      } else {
        ActivityCompat.requestPermissions(this, new String[] {"android.permission.CAMERA"}, 2);
      }
    } else {
      requestSuccess();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 2) {
      // An empty result array, as when the request is interrupted, is treated as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        requestSuccess();
      } else {
        requestFail();
      }
    }
  }

  private void requestSuccess() {
    Intent intent = new Intent();
    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
    // The camera writes to tempUri, which onActivityResult then uses when the result has no data
    // URI.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
    startActivityForResult(intent, 2);
  }

  private void requestFail() {
    ToastUtil.showShort(this, "no permission");
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Mirrors the back icon's step retreat but, unlike it, keeps the nickname, head and date
    // already entered; the back key is handled here without calling super.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (isHead) {
        ViewUtils.showView(clDate);
        ViewUtils.hideView(clHead);
        isHead = false;
      } else if (isDate) {
        isDate = false;
        ViewUtils.hideView(clDate);
      } else {
        startActivity(new Intent(PersonalInfoActivity.this, LoginActivity.class));
        finish();
      }
      return false;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }
}
