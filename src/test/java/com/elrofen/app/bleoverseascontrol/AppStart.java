/*
 * Runs the app's first screen under Robolectric inside this test and records where it leads.
 * LogoActivity is created and the main looper is advanced 1.1 s so its pending work can run. The
 * activity it started is then built from that same intent and given 2 s more. Finally its visible
 * texts are printed and its window is drawn to a PNG. Each step depends on the one before: if no
 * activity was started, there is no intent to build the next screen from.
 */
package com.elrofen.app.bleoverseascontrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: builds LogoActivity, lets it route, then prints
 * the screen it reaches and saves a PNG of it as target/start-screen.png. The account server stand-in
 * is expected at HttpManager.SERVER_URL (start it first, see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Server: " + HttpManager.SERVER_URL);
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Robolectric's paused main looper runs posted tasks only when advanced; 1100 ms covers
        // tasks posted with up to that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // This is null if LogoActivity started nothing, which makes the next line throw.
        Intent next = shadowOf(logo).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the captured intent, so its action and extras reach the new screen.
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen reached: " + screen.getName());
        printTexts(root);
        // The decor view has no real screen, so it is measured and laid out at a fixed 1080 by
        // 1920 before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // The NATIVE graphics mode set on the class is what makes this drawing produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target folder is missing, opening
        // the stream throws FileNotFoundException.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private void printTexts(View view) {
        // Views that are invisible or gone are skipped along with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint; with no hint either, String.valueOf prints
            // "null".
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
