/*
 * Walks the three-step profile screen (sex, birthday, then avatar and nickname) for a freshly
 * registered account and checks what the server stores. It also covers a refused save and the skip
 * path. Helpers do the following: register and sign in a unique account, pick a year by dragging
 * the wheel picker with synthetic touches, read the saved profile back through UserHttpManager,
 * and wait for the hand-off to MainActivity. Asynchronous replies are awaited by idling the main
 * looper through AppTestSupport.waitFor, never by sleeping.
 */
package com.elrofen.app.bleoverseascontrol.register;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.PersonalInfo;
import com.elrofen.app.bleoverseascontrol.policy.http.UserHttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.user.OnUserInfoBack;
import com.elrofen.app.bleoverseascontrol.view.activity.login.PersonalInfoActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import accountserver.AccountServer;

import static com.elrofen.app.bleoverseascontrol.login.LoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

    /**
     * Set by openForNewAccount or directly in a test. click, pickYear and saveAndWaitForMain all
     * use it, so it must be assigned first.
     */
    private Activity activity;

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Idles the main looper until box[0] is set (a reply has landed). */
    private static void await(final Object[] box) throws Exception {
        // A one-element array lets an anonymous callback publish its result; a null slot means no
        // reply has arrived yet.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box[0] != null;
            }
        });
    }

    /** Opens the birthday wheels, drags the year wheel by the given number of items and confirms. */
    private void pickYear(int items) {
        click(R.id.iv_date);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the first child of fl_picker's first child as the year wheel. The picker layout
        // must keep that nesting for the drag to land on years.
        View year = ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.fl_picker)).getChildAt(0)).getChildAt(0);
        // One wheel item is 35 dp rounded to whole pixels. At density 1.0 this is (int)(35 + 0.5)
        // = 35 px, so pickYear(1) moves the finger 35 px up.
        float item = (int) (35 * activity.getResources().getDisplayMetrics().density + 0.5f);
        long t = SystemClock.uptimeMillis();
        year.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // Moving up scrolls towards later years and a negative count moves down, so pickYear(1)
        // aims at next year and pickYear(-20) at twenty years back. All three events share the
        // down time t, which makes them one gesture.
        year.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 100 - items * item, 0));
        year.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 100 - items * item, 0));
        dialog.findViewById(R.id.tv_picker_confirm).performClick();
    }

    /** Registers a new email account from France, signs it in and opens the profile step. */
    private void openForNewAccount() throws Exception {
        AccountServer server = AppTestSupport.server();
        // nanoTime makes the address unique, so repeated runs against the same server never reuse
        // an already registered mail.
        String email = "profile" + System.nanoTime() + "@example.com";
        AppTestSupport.cmd(408, "&mail=" + email + "&domain=register");
        // The verification code is read straight from the server's record for this mail, so
        // registration completes without any real mail.
        AppTestSupport.cmd(111, "&mail=" + email + "&code=" + server.lastCode(email) + "&password=secret12&region=France&country_id=50");
        AppTestSupport.signIn(email, "secret12");
        activity = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
    }

    /** The profile the server holds for the signed-in account. */
    private static PersonalInfo saved() throws Exception {
        final PersonalInfo[] saved = new PersonalInfo[1];
        // The request is asynchronous, and only the first profile in the returned list is kept.
        UserHttpManager.requestGetUserInfo(new OnUserInfoBack() {
            @Override
            public void backSuccess(List<PersonalInfo> info) {
                saved[0] = info.get(0);
            }

            @Override
            public void backFail(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        await(saved);
        return saved[0];
    }

    private void saveAndWaitForMain() throws Exception {
        click(R.id.tv_next_head);
        // Waiting on isFinishing lets the asynchronous save complete before the started activity
        // is checked.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newUserProfileIsSavedOnTheServer() throws Exception {
        openForNewAccount();
        TextView tvDate = activity.findViewById(R.id.tv_date);

        click(R.id.ll_female);
        click(R.id.tv_next);
        // Leaving the sex step with tv_next reveals the birthday step cl_date.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_date).getVisibility());

        // Birthday: next year is refused, twenty years back is taken.
        pickYear(1);
        // A future year is refused with a date_error_info toast, and the date label keeps its
        // placeholder text.
        assertEquals(activity.getString(R.string.date_error_info), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.tv_date), tvDate.getText().toString());
        pickYear(-20);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -20);
        // The expected date is today's month and day twenty years back, written as yyyy-MM-dd, the
        // same form the label shows and the server stores.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(birthday.getTime());
        assertEquals(day, tvDate.getText().toString());
        click(R.id.tv_next_date);

        // Avatar from the album: the picked file is uploaded and shown.
        click(R.id.ll_head);
        activity.findViewById(R.id.tv_photo).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // Writes a real 4 x 4 PNG into the cache directory, so the activity has an actual image
        // file to decode and upload.
        File png = new File(activity.getCacheDir(), "avatar.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Hands the file back as the album's result. The upload is asynchronous, so the test then
        // waits until iv_head shows a drawable.
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        final ImageView ivHead = activity.findViewById(R.id.iv_head);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ivHead.getDrawable() != null;
            }
        });

        // Nickname rules: emoji and spaces are taken out, more than 8 characters is warned.
        EditText etNickName = activity.findViewById(R.id.et_nick_name);
        // Each setText is followed at once by the warning toast and the cleaned text, so the
        // nickname filter acts synchronously. "Ann" followed by one emoji written as a surrogate
        // pair becomes "Ann".
        etNickName.setText("Ann\uD83D\uDE00");
        assertEquals(activity.getString(R.string.nickname_not_emoji), ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", etNickName.getText().toString());
        etNickName.setText("Ann Lee");
        assertEquals(activity.getString(R.string.nickname_not_space), ShadowToast.getTextOfLatestToast());
        assertEquals("AnnLee", etNickName.getText().toString());
        // Eleven characters only raise the nickname_length_max warning; the text itself is not
        // checked, and "AnnLee" is typed afterwards as the final name.
        etNickName.setText("AnnLeeSmith");
        assertEquals(activity.getString(R.string.nickname_length_max), ShadowToast.getTextOfLatestToast());
        etNickName.setText("AnnLee");

        saveAndWaitForMain();
        PersonalInfo saved = saved();
        assertEquals("AnnLee", saved.nickName);
        // Choosing ll_female is stored as sex "0". The region "France" comes from the registration
        // call, not from this screen.
        assertEquals("0", saved.sex);
        assertEquals(day, saved.time);
        assertEquals("France", saved.region);
        // The avatar URL the server returns contains "/img/", which shows the upload reached it.
        assertTrue(saved.head.contains("/img/"));
    }

    @Test
    public void noBirthdayPickedSendsNoneAndAFailedSaveKeepsTheNickname() throws Exception {
        openForNewAccount();
        click(R.id.tv_next);
        click(R.id.tv_next_date);
        EditText etNickName = activity.findViewById(R.id.et_nick_name);
        etNickName.setText("Bob");
        try {
            // refusingServer(1) makes the next request fail with code 1. The toast "refused 1"
            // reports it, and the typed nickname must survive the failure.
            AppTestSupport.refusingServer(1);
            click(R.id.tv_next_head);
            waitForToast("refused 1");
            assertEquals("Bob", etNickName.getText().toString());
            // A stale key whose refetch is refused too closes the dialog and says so.
            AppTestSupport.refusingServer(100009);
            click(R.id.tv_next_head);
            waitForToast("refused 100009");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restores the normal server even when an assertion fails, so the final save and later
            // tests reach a working backend.
            AppTestSupport.server();
        }
        saveAndWaitForMain();
        assertEquals("Bob", saved().nickName);
        // With no birthday picked, the saved time is an empty string.
        assertEquals("", saved().time);
    }

    @Test
    public void skipOpensTheMainScreen() {
        // No server or sign-in is set up here; skipping all three steps must still finish the
        // screen and start MainActivity.
        activity = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        click(R.id.tv_skip);
        click(R.id.tv_skip_date);
        click(R.id.tv_skip_head);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
