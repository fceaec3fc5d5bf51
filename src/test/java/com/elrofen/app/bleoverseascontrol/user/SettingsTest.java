package com.elrofen.app.bleoverseascontrol.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.UserSetActivity;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void cacheIsShownAndClearedAndLogoutEndsTheSession() throws Exception {
        AppTestSupport.signIn("rider@example.com", "Abc12345");
        File dir = new File(MyApplication.getContext().getCacheDir(), "img");
        dir.mkdirs();
        RandomAccessFile file = new RandomAccessFile(new File(dir, "a.jpg"), "rw");
        file.setLength(1536 * 1024);
        file.close();

        Activity activity = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        TextView cache = activity.findViewById(R.id.tv_cache);
        assertEquals("1.5M", cache.getText().toString());
        activity.findViewById(R.id.ll_cache).performClick();
        assertEquals("0.0M", cache.getText().toString());
        assertEquals(0, MyApplication.getContext().getCacheDir().list().length);

        // The server refuses the logout and the key request: the dialog closes with its message.
        AppTestSupport.refusingServer(100009);
        try {
            activity.findViewById(R.id.tv_exit).performClick();
            final Dialog exiting = ShadowDialog.getLatestDialog();
            AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !exiting.isShowing() && "refused 100009".equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            AppTestSupport.server();
        }
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.tv_exit).performClick();
        final Activity settings = activity;
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.isFinishing();
            }
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginForeignActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("logout", SharedPreferencesUtils.getInstance(activity).getValue("login_state", ""));
        // The server's key answer tells whether this phone's session is still logged in.
        final int[] status = {-1};
        MyApplication.requestGetRsa(new OnGetRsaBack() {
            @Override
            public void backSuccess(int code, int loggedIn, String key) {
                status[0] = loggedIn;
            }

            @Override
            public void backFail(int code, String msg) {
            }
        });
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status[0] >= 0;
            }
        });
        assertEquals(0, status[0]);
    }
}
