package com.elrofen.app.bleoverseascontrol.user;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.data.AccountData;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetCodeBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.UserInfoConfigForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.UserInfoInputActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import accountserver.AccountServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Registers a new email account through the app's own calls and signs this phone in. */
    static void newAccount(String mail, String region) throws Exception {
        AccountServer server = AppTestSupport.server();
        AppTestSupport.cmd(408, "&mail=" + HttpManager.getUrlEncode(mail) + "&domain=register");
        AppTestSupport.cmd(111, "&mail=" + HttpManager.getUrlEncode(mail) + "&code=" + server.lastCode(mail)
                + "&password=Abc12345&region=" + HttpManager.getUrlEncode(region));
        AppTestSupport.signIn(mail, "Abc12345");
    }

    static Activity openProfile() throws Exception {
        AccountData.info = null;
        Activity profile = Robolectric.buildActivity(UserInfoConfigForeignActivity.class).setup().get();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountData.info != null;
            }
        });
        return profile;
    }

    /** The server makes this phone a new key: the one the app holds is stale (100009) from the next call on. */
    public static void staleKey() {
        HttpManager.requestRsa(new OnGetRsaBack() {
            @Override
            public void backSuccess(int code, int status, String publicKey) {
            }

            @Override
            public void backFail(int code, String msg) {
            }
        });
    }

    /** Picks the file in the album through the avatar's popup. */
    private static void pick(Activity profile, File file) {
        profile.findViewById(R.id.civ_user).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_photo).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static boolean dialogsClosed() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return false;
            }
        }
        return true;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsAndSavesNicknameAndAvatar() throws Exception {
        newAccount("profile" + System.nanoTime() + "@example.com", "Germany");
        final Activity profile = openProfile();
        assertEquals("Germany", text(profile, R.id.tv_region));

        // Nickname: the name row opens the input screen, whose save reaches the server and the profile.
        profile.findViewById(R.id.ll_name).performClick();
        Intent input = shadowOf(profile).getNextStartedActivity();
        assertEquals("nickName", input.getStringExtra("modify"));
        final Activity edit = Robolectric.buildActivity(UserInfoInputActivity.class, input).setup().get();
        ((EditText) edit.findViewById(R.id.et_input)).setText("Mia Li");
        assertEquals(edit.getString(R.string.nickname_not_space), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.tv_save).performClick();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals("MiaLi", text(profile, R.id.tv_name));

        // Avatar: the album's picture is uploaded, and its address saved in the profile.
        byte[] picture = new byte[3000];
        Arrays.fill(picture, (byte) 7);
        File file = new File(profile.getCacheDir(), "face.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(picture);
        out.close();
        pick(profile, file);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountData.info.head.length() > 0 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });

        // Another picture: only it is uploaded, and the profile change that meets a stale key is sent again
        // with no loading dialog left open.
        final String first = AccountData.info.head;
        pick(profile, file);
        staleKey();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AccountData.info.head.equals(first) && dialogsClosed();
            }
        });
        int at = first.lastIndexOf('/') + 1;
        assertEquals(first.substring(0, at) + (Integer.parseInt(first.substring(at)) + 1), AccountData.info.head);

        // A new profile screen shows what the server now holds.
        final String head = AccountData.info.head;
        Activity again = openProfile();
        assertEquals("MiaLi", text(again, R.id.tv_name));
        assertEquals("Germany", text(again, R.id.tv_region));
        assertEquals(head, AccountData.info.head);
        InputStream in = new URL(head).openStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            got.write(b);
        }
        in.close();
        assertArrayEquals(picture, got.toByteArray());

        // The upload goes through, then the profile change and the key request it makes are refused.
        final AccountServer server = AppTestSupport.server();
        pick(again, file);
        final String marker = "after" + System.nanoTime() + "@example.com";
        HttpManager.requestGetCode(marker, "register", "0", new OnGetCodeBack() {
            @Override
            public void backSuccess() {
            }

            @Override
            public void backFail(int code, String msg) {
            }
        });
        // The app's calls run in order: once this code is sent, the upload has been answered.
        while (server.lastCode(marker) == null) {
            Thread.sleep(10);
        }
        AppTestSupport.refusingServer(100009);
        try {
            AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return dialogsClosed() && "refused 100009".equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            AppTestSupport.server();
        }

        // No camera app: taking a photo starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(again).clearNextStartedActivities();
        again.findViewById(R.id.civ_user).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_camera).performClick();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
