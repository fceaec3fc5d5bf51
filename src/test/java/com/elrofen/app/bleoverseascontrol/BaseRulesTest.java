/*
 * Robolectric tests for the helpers the screens depend on: SharedPreferencesUtils reading values
 * back from a second instance, the two-byte big-endian command number that goes into Bluetooth
 * frames, a GearsAdjustActivity subclass whose back-press guard refuses, and the ValidatorUtils
 * input checks. Robolectric gives each test a fresh application, so preferences start empty and
 * the tests do not depend on each other.
 */
package com.elrofen.app.bleoverseascontrol;

import android.view.KeyEvent;

import com.elrofen.app.bleoverseascontrol.util.ValidatorUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.GearsAdjustActivity;
import com.elrofen.baseapp.utils.ByteUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The small rules the screens rest on: stored settings, the command-number text, the input rules. */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    @Test
    public void preferencesRoundTripEachTypeAndFallBackToTheDefault() {
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        // This passes only because nothing has been saved yet in this test's fresh application, so
        // the default comes back.
        assertEquals("logout", prefs.getValue("login_state", "logout"));
        prefs.save("login_state", "login");
        prefs.save("isFirstIn", false);
        prefs.save("isControlStatus", 1);
        // A second instance must return the saved values. Each read is typed by its default
        // argument: a boolean default reads back false, an int default reads back 1.
        SharedPreferencesUtils again = SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("login", again.getValue("login_state", "logout"));
        assertEquals(false, again.getValue("isFirstIn", true));
        assertEquals(1, again.getValue("isControlStatus", 0));
    }

    @Test
    public void commandNumberTextReadsBackAsBleServiceSendsIt() {
        // The samples cover zero, a one-byte value, 44 and 36 (the char codes of ',' and '$' as a
        // low byte), a value using both bytes (258 is 0x01 0x02) and 65535, the largest two-byte
        // value.
        for (int no : new int[]{0, 1, 44, 36, 258, 65535}) {
            String text = ByteUtils.bytesToStringByBig(ByteUtils.longToBytesByBig(no, 2));
            // A frame is split on ',' and ends at '$': the number's text must hold neither.
            assertFalse(text.contains(",") || text.contains("$"));
            // Round trip: number to two big-endian bytes, to text, back to bytes, back to a number
            // must give the starting value.
            assertEquals(no, ByteUtils.bytesToIntByBig(ByteUtils.strToBytes(text), 2));
        }
    }

    /** A screen whose clickBackTwice refuses: the back press within 3 s is blocked. */
    public static class BackTwiceRefused extends GearsAdjustActivity {
        @Override
        protected boolean clickBackTwice() {
            return false;
        }

        @Override
        protected int getResId() {
            return R.layout.item_switch_car_information;
        }
    }

    /**
     * Only the key events reach the screen. Without a second press allowed by clickBackTwice, the
     * activity must still not be finishing after one full DOWN/UP back press.
     */
    @Test
    public void aRefusedSecondBackPressKeepsTheScreen() {
        ActivityController<BackTwiceRefused> controller = Robolectric.buildActivity(BackTwiceRefused.class).setup();
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void inputRules() {
        // The cases pin the edges: a domain with no dot is not an email and null is rejected, not
        // thrown. Passwords with a space, or five characters, fail isPwd. An all-letter
        // eight-character string fails isPassword. A surrogate-pair emoji trips isEmoji while
        // plain letters do not.
        assertTrue(ValidatorUtils.isEmail("rider@example.com"));
        assertFalse(ValidatorUtils.isEmail("rider@example"));
        assertFalse(ValidatorUtils.isEmail(null));
        assertTrue(ValidatorUtils.isPwd("abc123"));
        assertFalse(ValidatorUtils.isPwd("abc 123"));
        assertFalse(ValidatorUtils.isPwd("abc12"));
        assertTrue(ValidatorUtils.isPassword("abc12345"));
        assertFalse(ValidatorUtils.isPassword("abcdefgh"));
        assertTrue(ValidatorUtils.isEmoji("hi\uD83D\uDE00"));
        assertFalse(ValidatorUtils.isEmoji("Rider"));
    }
}
