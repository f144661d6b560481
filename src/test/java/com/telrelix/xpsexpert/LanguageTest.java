/*
 * Picks a language from MainActivity's toolbar menu under Robolectric and checks that the pick is
 * stored under LANGUAGE_KEY in the default preferences and becomes the resources' first locale.
 * chooseLanguage drives the dialog and returns the activity from the same controller after idling.
 * The test chains three steps: French, then a fresh start, then row 0.
 */
package com.telrelix.xpsexpert;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The language chosen in the library's menu is stored and applied to the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest
{
    /**
     * The stored argument must equal the row the previous step saved, because the dialog shows it
     * checked among its 15 rows. The read-back uses -1 as its fallback, so a key that was never
     * written fails the check.
     */
    private static MainActivity chooseLanguage(ActivityController<MainActivity> controller, int stored, int index)
    {
        Toolbar bar = controller.get().findViewById(R.id.action_bar);
        bar.getMenu().performIdentifierAction(R.id.menu_language, 0);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(15, list.getCount());
        assertEquals(stored, list.getCheckedItemPosition());
        list.performItemClick(null, index, index);
        // Runs the work the click posted, so the activity returned below already shows the chosen
        // language.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(index, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("LANGUAGE_KEY", -1));
        return controller.get();
    }

    private static Locale locale(MainActivity activity)
    {
        return activity.getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void frenchIsStoredAppliedAndKeptUntilDefaultIsChosen()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Kept so the last step can show that row 0 brings back exactly the device locale.
        Locale device = locale(controller.get());

        MainActivity recreated = chooseLanguage(controller, 0, 5);
        assertEquals("fr", locale(recreated).getLanguage());
        assertEquals("Français", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(5));

        // A second activity built from scratch can only be French if the stored index outlives the
        // first one.
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals("fr", locale(restarted.get()).getLanguage());

        assertEquals(device, locale(chooseLanguage(restarted, 5, 0)));
    }
}
