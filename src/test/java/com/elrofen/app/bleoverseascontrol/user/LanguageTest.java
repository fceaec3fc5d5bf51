/*
 * Robolectric test for switching the app to German. Choosing German stores de under
 * language_select and rebuilds both already-open screens in German. A screen created afterwards
 * also starts in German. Both activities are set up before the tap, so the settings screen shows
 * how an open screen is rebuilt.
 */
package com.elrofen.app.bleoverseascontrol.user;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.view.activity.user.UserSetActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.AccountManagerActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.LangSetActivity;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void germanIsSavedAndOpenScreensRebuildInIt() {
        Activity settings = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        Activity lang = Robolectric.buildActivity(LangSetActivity.class).setup().get();
        // Checked in English first, so the German titles below prove the screen was rebuilt rather
        // than created after the choice.
        assertEquals("Settings", text(settings, R.id.tv_title));

        lang.findViewById(R.id.rb_german).performClick();
        // The choice is stored immediately on tap, with an empty string as the fallback if nothing
        // is stored.
        assertEquals("de", SharedPreferencesUtils.getInstance(lang).getValue("language_select", ""));
        assertEquals("Einstellungen", text(settings, R.id.tv_title));
        assertEquals("Über", text(settings, R.id.tv_about));
        assertEquals("Sprache", text(lang, R.id.tv_title));
        assertTrue(((RadioButton) lang.findViewById(R.id.rb_german)).isChecked());
        // A screen opened later comes up in the chosen language too.
        Activity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        assertEquals("Kontoverwaltung", text(manager, R.id.tv_title));
    }
}
