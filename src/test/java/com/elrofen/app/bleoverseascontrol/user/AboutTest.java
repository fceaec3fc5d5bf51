/*
 * Robolectric tests for the about screen. They cover the version line, the two web-page rows, and
 * the update check. The check runs from the no-update toast, through the offer dialog, to a
 * download that is paused, resumed and installed. The forced-offer and info dialogs are also built
 * and tested directly. The update test reroutes only requests whose path starts with /files/ to a
 * local HttpServer running SlowFile, so the test decides when the second half of the file arrives.
 * The default ProxySelector and that server are shared by the whole JVM, so a finally block
 * restores the selector and stops the server before the last assertions run.
 */
package com.elrofen.app.bleoverseascontrol.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.AppInfoActivity;
import com.elrofen.app.bleoverseascontrol.view.dialog.AppUpdateDialog;
import com.elrofen.baseapp.bean.ApkUpdateInfo;
import com.elrofen.baseapp.view.dialog.BaseDialog;
import com.elrofen.baseapp.view.dialog.DialogLoadInfo;
import com.elrofen.baseapp.view.dialog.DialogLoadProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * Reference copy of the update file. The offer's size line and the final byte-for-byte
     * comparison both read it, so its length sets the expected values.
     */
    private static final File APK = new File("stubs/server/files/app-1.1.0.apk");

    /**
     * Serves the update file in place of the server stand-in: half of it, then the rest only when
     * released, so a pause lands mid-download; a Range request (the resume) is answered at once.
     */
    static class SlowFile implements HttpHandler {
        final byte[] bytes;
        /**
         * Split point for the first response. For a 10-byte file, half is 5: bytes 0..4 are sent
         * at once and bytes 5..9 only after release.
         */
        final int half;
        /**
         * The test counts this down once, after Pause is tapped. Until then the first response's
         * thread is blocked inside handle.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Offset read from the resume request's Range header. It stays -1 if no Range request
         * arrives, which would fail the check against half.
         */
        long resumedFrom = -1;

        SlowFile(byte[] bytes) {
            this.bytes = bytes;
            half = bytes.length / 2;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Keeps only the digits of the header. This fits an open-ended range such as bytes=5-,
            // which parses to 5.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Content length is what remains after the start offset: 200 with the full length for
            // a plain request, 206 with length minus from for a resume.
            ex.sendResponseHeaders(range == null ? 200 : 206, bytes.length - from);
            OutputStream out = ex.getResponseBody();
            if (range == null) {
                out.write(bytes, 0, half);
                // Flushes so the client can write the first half to disk before the handler
                // blocks, because the test polls the file length for exactly half.
                out.flush();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the exchange with an IOException and sends
                    // none of the second half.
                    throw new IOException(e);
                }
                out.write(bytes, half, bytes.length - half);
            } else {
                resumedFrom = from;
                out.write(bytes, from, bytes.length - from);
            }
            // Closing the body ends the response in both branches, so the client sees the download
            // complete.
            out.close();
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Polls through AppTestSupport.waitFor. A View counts as shown only when VISIBLE; any other
     * object counts once it is non-null. That is why callers return an empty string for true and
     * null for false.
     */
    private static void waitUntil(final Callable<Object> shown) throws Exception {
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Object o = shown.call();
                return o instanceof View ? ((View) o).getVisibility() == View.VISIBLE : o != null;
            }
        });
    }

    /**
     * getNextStartedActivity hands each started intent over once, so the array keeps the intent
     * that ended the wait instead of asking again.
     */
    private static Intent next(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Object>() {
            @Override
            public Object call() {
                return next[0] = shadowOf(activity).getNextStartedActivity();
            }
        });
        return next[0];
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePages() throws Exception {
        AppTestSupport.server();
        Activity activity = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        // Expected text is the version label, two spaces, then MyApplication.appVersion.
        assertEquals(activity.getString(R.string.version) + "  " + MyApplication.appVersion, text(activity.findViewById(R.id.tv_app_version)));
        activity.findViewById(R.id.ll_user_agreement).performClick();
        // Each row starts an activity with a url extra. Only the path ending is checked, so the
        // host of the test server does not matter.
        assertTrue(next(activity).getStringExtra("url").endsWith("/h5/userAgreement"));
        activity.findViewById(R.id.ll_privacy_policy).performClick();
        assertTrue(next(activity).getStringExtra("url").endsWith("/h5/privacyPolicy"));
    }

    @Test
    public void updateCheckDownloadPauseResumeAndInstall() throws Exception {
        AppTestSupport.server();
        final Activity activity = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        // As new as the catalogue's 1.1.0: no update; the manifest's 1.0.0: the offer.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.1.0";
        activity.findViewById(R.id.ll_update).performClick();
        waitUntil(new Callable<Object>() {
            @Override
            public Object call() {
                // Returns an empty string once the no-update toast is the latest one, which ends
                // the wait.
                return activity.getString(R.string.app_not_update).equals(ShadowToast.getTextOfLatestToast()) ? "" : null;
            }
        });
        // Lowering the installed version below the catalogue's makes the same tap open the offer
        // dialog.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0.0";
        activity.findViewById(R.id.ll_update).performClick();
        waitUntil(new Callable<Object>() {
            @Override
            public Object call() {
                return ShadowDialog.getLatestDialog() instanceof AppUpdateDialog ? "" : null;
            }
        });
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("New version 1.1.0 is available", text(offer.findViewById(R.id.tv_title)));
        // Size is the file length in mebibytes to one decimal; for example, 1572864 bytes gives
        // 1.5 M. Deriving it from APK keeps the expected text in step with the file.
        assertEquals(String.format("Size: %.1f M", APK.length() / 1048576f), text(offer.findViewById(R.id.tv_size)));
        assertEquals("Faster pairing and smaller fixes.", text(offer.findViewById(R.id.tv_content)));
        assertEquals(View.VISIBLE, offer.findViewById(R.id.iv_close).getVisibility());
        // A non-forced offer shows the close icon and hides ll_update. The forced dialog in the
        // last test does the reverse.
        assertEquals(View.GONE, offer.findViewById(R.id.ll_update).getVisibility());

        // Update: paused mid-way while progress is on its way; it stays paused and resumes where it stopped.
        File apk = new File(Environment.getExternalStorageDirectory(), "OKScooter/app-1.1.0.apk");
        // A file an earlier download left at that path is not resumed: a new download starts afresh.
        apk.getParentFile().mkdirs();
        // If the app resumed from this file, its first request would carry a Range header, and the
        // wait for exactly half would fail.
        Files.write(apk.toPath(), "stale".getBytes());
        final SlowFile file = new SlowFile(Files.readAllBytes(APK.toPath()));
        // Port 0 takes any free port. The proxy below reads the real address back from slow.
        final HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", file);
        slow.start();
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only /files/ requests go through the SlowFile server, acting as an HTTP proxy.
                // Its single context at / answers whatever URL it receives. All other traffic goes
                // directly to the test server.
                return Collections.singletonList(uri.getPath().startsWith("/files/")
                        ? new Proxy(Proxy.Type.HTTP, slow.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        final Dialog progress;
        try {
            offer.findViewById(R.id.tv_update).performClick();
            // The download dialog is the latest dialog shown after the update tap.
            progress = ShadowDialog.getLatestDialog();
            // Half is written; its progress events wait for the main thread when Pause is tapped.
            for (int i = 0; i < 500 && apk.length() != file.half; i++) {
                Thread.sleep(10);
            }
            assertEquals(file.half, apk.length());
            // Pause is tapped before the rest of the file is released. The bytes and progress
            // events of the second half must then leave the file and dialog untouched.
            progress.findViewById(R.id.tv_load_pause).performClick();
            file.release.countDown();
            // Gives the download thread time to receive the released bytes, then runs the queued
            // main-thread work, so the checks see the state after those late events.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, progress.findViewById(R.id.tv_load_resume).getVisibility());
            assertEquals(file.half, apk.length());

            // On resume, the request must start at the file's current length, which is half.
            progress.findViewById(R.id.tv_load_resume).performClick();
            waitUntil(new Callable<Object>() {
                @Override
                public Object call() {
                    // The install button becoming VISIBLE marks the end of the download.
                    return progress.findViewById(R.id.tv_load_install);
                }
            });
            assertEquals(file.half, file.resumedFrom);
        } finally {
            ProxySelector.setDefault(before);
            slow.stop(0);
        }
        // Checked after the server stops: the first half from the 200 response plus the rest from
        // the 206 response must equal the source file byte for byte.
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(apk.toPath()));

        // Install hands that file to the system installer through the FileProvider.
        progress.findViewById(R.id.tv_load_install).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI is built from the FileProvider authority, the external root name, and
        // the file's path under external storage.
        assertEquals("content://com.elrofen.app.bleoverseascontrol.fileprovider/external/OKScooter/app-1.1.0.apk",
                install.getData().toString());
    }

    @Test
    public void forcedOfferHidesCloseAndInfoDialogButtonsDismiss() {
        Activity activity = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        ApkUpdateInfo info = new ApkUpdateInfo();
        info.versionCode = "2.0.0";
        info.versionName = "2.0.0";
        info.updateContent = "Faster pairing";
        // Built directly with true as the third argument, so no server or update check is
        // involved.
        AppUpdateDialog forced = new AppUpdateDialog(activity, info, true);
        forced.show();
        // A forced offer makes the close icon INVISIBLE rather than GONE, and it shows ll_update.
        assertEquals(View.INVISIBLE, forced.findViewById(R.id.iv_close).getVisibility());
        assertEquals(View.VISIBLE, forced.findViewById(R.id.ll_update).getVisibility());

        DialogLoadInfo dialog = new DialogLoadInfo(activity, info, true);
        // A one-element array lets the anonymous listener append which callbacks ran.
        final String[] called = {""};
        dialog.setOnBaseDialogListener(new BaseDialog.OnDialogListener() {
            @Override
            public void onConfirm() {
                called[0] += "confirm";
            }

            @Override
            public void onCancel() {
                called[0] += "cancel";
            }
        });
        dialog.show();
        assertTrue(text(dialog.findViewById(R.id.tv_update_version_name)).endsWith("2.0.0"));
        assertTrue(text(dialog.findViewById(R.id.tv_update_content)).endsWith("Faster pairing"));
        dialog.findViewById(R.id.tv_confirm).performClick();
        // Confirm runs onConfirm exactly once, and the dialog dismisses itself.
        assertEquals("confirm", called[0]);
        assertFalse(dialog.isShowing());
        // Built with false and with no listener. This only checks that Cancel closes the dialog.
        DialogLoadInfo plain = new DialogLoadInfo(activity, info, false);
        plain.show();
        plain.findViewById(R.id.tv_cancel).performClick();
        assertFalse(plain.isShowing());
    }
}
