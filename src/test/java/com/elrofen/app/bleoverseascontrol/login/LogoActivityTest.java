package com.elrofen.app.bleoverseascontrol.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LogoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

    @After
    public void restoreBuild() {
        DebugInfo.isForeign = true;
    }

    private Intent route() {
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(logo.isFinishing());
        return shadowOf(logo).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensTheLoginScreenOfTheBuild() {
        assertEquals(LoginForeignActivity.class.getName(), route().getComponent().getClassName());
        DebugInfo.isForeign = false;
        // isFirstIn is cleared now, but the phone is still logged out.
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
    }
}
