/*
 * Base for activities that builds each screen in a fixed order: register on the default EventBus,
 * apply the saved app language, style the window in beforeInit, inflate getResId, record the
 * activity with ActivityManagerUtils, then call findView, initData and initView. A LangChangeEvent
 * posted on the bus reapplies the language and reruns onCreate with the stored bundle, so the
 * screen is rebuilt in the new language. Back presses pass through two overridable hooks timed by
 * curClickTime, and the bus registration is dropped in onDestroy.
 */
package com.elrofen.baseapp.view.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.elrofen.baseapp.event.LangChangeEvent;
import com.elrofen.baseapp.utils.ActivityManagerUtils;
import com.elrofen.baseapp.utils.LogUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import java.lang.reflect.Field;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";
    /**
     * Time in ms of the last back press accepted as a first press; it starts at 0, so the very
     * first back press is always more than 3000 ms later and counts as a first press.
     */
    private long curClickTime = 0L;
    public Bundle savedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so onEvent can rerun onCreate with the same bundle.
        this.savedState = savedInstanceState;
        // The check matters because onEvent reruns onCreate on an instance that is already
        // registered, and EventBus throws when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        changeAppLanguage();
        beforeInit();
        setContentView(getResId());
        ActivityManagerUtils.addActivity(this);
        findView();
        initData();
        initView();
    }

    protected void beforeInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Class<?> decorViewClazz = Class.forName("com.android.internal.policy.DecorView");
                // Looked up by reflection on N and above; if the class or field is absent, the
                // exception is caught and styling continues with the flags below.
                Field field = decorViewClazz.getDeclaredField("mSemiTransparentStatusBarColor");
                field.setAccessible(true);
                field.setInt(getWindow().getDecorView(), Color.TRANSPARENT);  //改为透明
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //沉浸模式：隐藏导航栏，状态栏使用浅色样式
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    protected abstract void findView();

    protected abstract void initData();

    protected abstract void initView();

    protected abstract int getResId();


    //返回键：首次按下由 clickOnceBack 决定是否放行，3 秒内再次按下交给 clickBackTwice
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key action is not checked, so the down and the up of one press both arrive here; the
        // up normally lands within 3000 ms of the down and is routed to clickBackTwice.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            long curTime = System.currentTimeMillis();
            // A back press more than 3000 ms after the last accepted one is a first press. If
            // clickOnceBack returns false, the event is not passed on and the timer is not reset.
            // With presses at t=0 and t=2500, the second goes to clickBackTwice, which blocks it
            // the same way.
            if ((curTime - curClickTime) > 3000) {
                if (!clickOnceBack()) {
                    return false;
                } else {
                    curClickTime = curTime;
                }
            } else {
                if (!clickBackTwice()) {
                    return false;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Both default hooks let every back press through; a subclass returns false to swallow the
     * event.
     */
    protected boolean clickOnceBack() {
        return true;
    }

    protected boolean clickBackTwice() {
        return true;
    }

    //app语言更改设置
    public void changeAppLanguage() {
        String language = (String) SharedPreferencesUtils
                .getInstance(getBaseContext()).getValue("language_select", "language");

        // "language" is the default passed to getValue and means nothing is stored; the system
        // language is then used if it is en, zh, de or es, otherwise en, so a device set to fr
        // gets en.
        if (language.equals("language")) {
            language = Locale.getDefault().getLanguage();
            if (!language.equals("en") && !language.equals("zh") && !language.equals("de") && !language.equals("es")) {
                language = "en";
            }
        }
        LogUtils.w(TAG, "1111--" + language);
        Locale myLocale = new Locale(language);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // This changes the activity's Resources in place, so only strings loaded after this call
        // use the new locale; that is why onCreate runs it before setContentView.
        res.updateConfiguration(conf, dm);
    }

    //更改语言后，重启该界面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LangChangeEvent langChangeEvent) {
        changeAppLanguage();
        onCreate(savedState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
