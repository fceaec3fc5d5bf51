/*
 * Checks where the splash screen sends the user, and what the screen does once location permission
 * is granted. route builds LogoActivity and advances the main looper's clock by one second so the
 * delayed navigation fires. It then returns the intent of the activity the splash started.
 * DebugInfo.isForeign decides which login screen that is, and the flag is reset after each test.
 */
package com.elrofen.app.bleoverseascontrol.login;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.service.BleService;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LogoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
        // Without idling, the splash would not yet have finished or started anything; one second
        // of looper time lets its delay elapse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(logo.isFinishing());
        return shadowOf(logo).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensTheLoginScreenOfTheBuild() {
        // Nothing is saved yet, so the foreign build opens its email login screen.
        assertEquals(LoginForeignActivity.class.getName(), route().getComponent().getClassName());
        DebugInfo.isForeign = false;
        // isFirstIn is cleared now, but the phone is still logged out.
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void grantingLocationTurnsBluetoothOnAndStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(logo).getLastRequestedPermission();
        // The location request is made during setup, and no service has started before it is
        // answered.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // An all-zero results array means every permission was granted, since
        // PackageManager.PERMISSION_GRANTED is 0; the shadow grant above keeps the permission
        // checks in line with that answer.
        logo.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
