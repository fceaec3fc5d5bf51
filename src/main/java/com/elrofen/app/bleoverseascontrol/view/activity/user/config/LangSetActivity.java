/*
 * Lets the user pick the app language from six radio buttons and stores the code under
 * "language_select" with SharedPreferencesUtils. A change of the checked button in the group saves
 * that code through selectLanguage. A click on any language button posts a LangChangeEvent for
 * other parts of the app to act on. showCurLanguage, called from initView, checks the button that
 * matches the stored value. When the stored value is the "language" placeholder, it falls back to
 * the system locale.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.baseapp.event.LangChangeEvent;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class LangSetActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LangSetActivity";
    /**
     * Preference key shared by selectLanguage, which writes it, and showCurLanguage, which reads
     * it.
     */
    private final String TAG_LANGUAGE = "language_select";

    private ImageView ivBack;
    private TextView tvTitle;

    private RadioGroup rgLanguage;
    private RadioButton rbChinese;
    private RadioButton rbEnglish;
    private RadioButton rbFrench;
    private RadioButton rbGerman;
    private RadioButton rbItalian;
    private RadioButton rbSpanish;

    @Override
    protected int getResId() {
        return R.layout.activity_lang_set;
    }

    @Override
    protected void findView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        rgLanguage = findViewById(R.id.rg_language);
        rbChinese = findViewById(R.id.rb_chinese);
        rbEnglish = findViewById(R.id.rb_english);
        rbFrench = findViewById(R.id.rb_french);
        rbGerman = findViewById(R.id.rb_german);
        rbItalian = findViewById(R.id.rb_italian);
        rbSpanish = findViewById(R.id.rb_spanish);
    }

    @Override
    protected void initData() {
        // The listener also fires for setChecked calls made in code. If it is already attached
        // when showCurLanguage runs, that call stores the code as well.
        rgLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectLanguage(group, checkedId);
            }
        });
    }

    @Override
    protected void initView() {
        // One handler serves the back arrow and all six language buttons; onClick tells them apart
        // by view id.
        ivBack.setOnClickListener(this);

        rbChinese.setOnClickListener(this);
        rbEnglish.setOnClickListener(this);
        rbFrench.setOnClickListener(this);
        rbGerman.setOnClickListener(this);
        rbItalian.setOnClickListener(this);
        rbSpanish.setOnClickListener(this);

        tvTitle.setText(R.string.change_language);

        showCurLanguage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rb_chinese:
            case R.id.rb_english:
            case R.id.rb_french:
            case R.id.rb_german:
            case R.id.rb_italian:
            case R.id.rb_spanish:
                // A RadioButton updates its checked state, and so runs the save in selectLanguage,
                // before its click listener runs, so subscribers see the new value. Clicking the
                // already checked button posts the event again without saving anything.
                EventBus.getDefault().post(new LangChangeEvent());
                break;
            default:
                break;
        }
    }

    private void selectLanguage(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_chinese) {
            SharedPreferencesUtils.getInstance(this).save(TAG_LANGUAGE, "zh");
        } else if (checkedId == R.id.rb_english) {
            SharedPreferencesUtils.getInstance(this).save(TAG_LANGUAGE, "en");
        } else if (checkedId == R.id.rb_french) {
            SharedPreferencesUtils.getInstance(this).save(TAG_LANGUAGE, "fr");
        } else if (checkedId == R.id.rb_german) {
            SharedPreferencesUtils.getInstance(this).save(TAG_LANGUAGE, "de");
        } else if (checkedId == R.id.rb_italian) {
            SharedPreferencesUtils.getInstance(this).save(TAG_LANGUAGE, "it");
        } else if (checkedId == R.id.rb_spanish) {
            SharedPreferencesUtils.getInstance(this).save(TAG_LANGUAGE, "es");
        } else {
            // Reached for any id that matches no button, such as -1 after the group's check is
            // cleared. It stores the same placeholder that showCurLanguage treats as "nothing
            // chosen".
            SharedPreferencesUtils.getInstance(this).save(TAG_LANGUAGE, "language");
        }
    }

    private void showCurLanguage() {
        String currentLang = Locale.getDefault().getLanguage();
        // Returns "language" when nothing has been stored yet, which sends showCurLanguage to the
        // system-locale branch.
        String language = (String) SharedPreferencesUtils.getInstance(this).getValue(TAG_LANGUAGE, "language");

        // A stored value outside these seven cases leaves every button unchecked.
        switch (language) {
            // nothing chosen yet: follow the system language, English otherwise
            case "language":
                // Compares the system locale's language code, for example "de" checks German. An
                // unlisted one such as "ja" falls through to English.
                switch (currentLang) {
                    case "zh":
                        rbChinese.setChecked(true);
                        break;
                    case "en":
                        rbEnglish.setChecked(true);
                        break;
                    case "fr":
                        rbFrench.setChecked(true);
                        break;
                    case "de":
                        rbGerman.setChecked(true);
                        break;
                    case "it":
                        rbItalian.setChecked(true);
                        break;
                    case "es":
                        rbSpanish.setChecked(true);
                        break;
                    default:
                        rbEnglish.setChecked(true);
                        break;
                }
                break;
            case "zh":
                rbChinese.setChecked(true);
                break;
            case "en":
                rbEnglish.setChecked(true);
                break;
            case "fr":
                rbFrench.setChecked(true);
                break;
            case "de":
                rbGerman.setChecked(true);
                break;
            case "it":
                rbItalian.setChecked(true);
                break;
            case "es":
                rbSpanish.setChecked(true);
                break;
        }
    }

}
