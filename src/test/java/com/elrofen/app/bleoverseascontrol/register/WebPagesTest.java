/*
 * Checks that the agreement, privacy and code-help links on the register and login screens open
 * WebViewActivity on the server's h5 pages. It also checks that a link inside a page loads in the
 * same WebView and that back steps through history before closing. A second test checks that the
 * scan help page loads with a query describing the device.
 */
package com.elrofen.app.bleoverseascontrol.register;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elrofen.app.bleoverseascontrol.AppTestSupport;
import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.policy.http.HttpManager;
import com.elrofen.app.bleoverseascontrol.util.EquipmentUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.RegisterForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.add.ScanHelpActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /** Taps the link on the screen and returns the WebViewActivity it opens, built with the page loaded. */
    private Activity open(final Activity screen, int link, String page) throws Exception {
        screen.findViewById(link).performClick();
        // getNextStartedActivity consumes the intent it returns, so the poll stores it in a
        // one-element array for use after the wait.
        final Intent[] next = new Intent[1];
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(screen).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(WebViewActivity.class.getName(), next[0].getComponent().getClassName());
        // Each page is expected at SERVER_URL + "h5/" + page, for example "h5/userAgreement". The
        // same URL must arrive as the "url" extra and be what the built WebView loads.
        String url = HttpManager.SERVER_URL + "h5/" + page;
        assertEquals(url, next[0].getStringExtra("url"));
        Activity web = Robolectric.buildActivity(WebViewActivity.class, next[0]).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());
        return web;
    }

    @Test
    public void agreementPrivacyAndCodeHelpLinksOpenTheServersPages() throws Exception {
        AppTestSupport.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity register = Robolectric.buildActivity(RegisterForeignActivity.class).setup().get();
        Activity web = open(register, R.id.tv_agreement, "userAgreement");

        // A link inside the page stays in the WebView, and back walks the history before closing.
        WebView wvWeb = web.findViewById(R.id.wv_web);
        String link = HttpManager.SERVER_URL + "h5/privacyPolicy";
        // A true return means the client handled the link itself. The last loaded URL then shows
        // it was loaded in this same WebView.
        assertTrue(shadowOf(wvWeb).getWebViewClient().shouldOverrideUrlLoading(wvWeb, link));
        assertEquals(link, shadowOf(wvWeb).getLastLoadedUrl());
        // The shadow keeps no history of its own: record the two pages as a WebView would.
        shadowOf(wvWeb).pushEntryToHistory(HttpManager.SERVER_URL + "h5/userAgreement");
        shadowOf(wvWeb).pushEntryToHistory(link);
        // With two history entries, the first back goes back a page and leaves the activity open;
        // the second back closes it.
        web.findViewById(R.id.iv_back).performClick();
        assertFalse(web.isFinishing());
        web.findViewById(R.id.iv_back).performClick();
        assertTrue(web.isFinishing());

        open(register, R.id.tv_agreement1, "privacyPolicy");
        // The login screen has its own agreement link, plus the "no code" help link that opens
        // checkCode.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        open(login, R.id.tv_agreement, "userAgreement");
        open(login, R.id.tv_no_code, "checkCode");
    }

    @Test
    public void scanHelpLoadsTheHelpPageWithItsQuery() throws Exception {
        AppTestSupport.server();
        Activity help = Robolectric.buildActivity(ScanHelpActivity.class).setup().get();
        final WebView wv = help.findViewById(R.id.wv_search_help);
        // The help URL is loaded asynchronously, so the test waits until the WebView has loaded
        // anything at all.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(wv).getLastLoadedUrl() != null;
            }
        });
        // The query carries os, code (MyApplication.imei), language fixed to "en" and the device
        // brand, in that order.
        assertEquals(HttpManager.SERVER_URL + "h5/blueToothHelp?os=" + EquipmentUtils.getSystemVersion() + "&code="
                + MyApplication.imei + "&language=en&device=" + EquipmentUtils.getDeviceBrand(), shadowOf(wv).getLastLoadedUrl());
    }
}
