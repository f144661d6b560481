/*
 * Stores the chosen interface language as an index in the default shared preferences and produces
 * contexts whose configuration uses the matching locale. The index addresses LOCALE_VALUE, and
 * LANGUAGE_RESIDS holds the display name for the same index. Index 0, also the value when nothing
 * is saved, is the system default captured when the class loads. setLocale applies the saved
 * choice, and setNewLocale saves a new choice and returns an updated context.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleManager {
    private static final String LANGUAGE_KEY = "LANGUAGE_KEY";
    private final SharedPreferences prefs;

    /**
     * Equals the length of both arrays, so valid indexes run from 0 to 14.
     */
    public final int LANGUAGE_COUNT = 15;

    public final int[] LANGUAGE_RESIDS = {R.string.default2,
        R.string.chinese_simplified,
        R.string.chinese_traditional,
        R.string.czech,
        R.string.english,
        R.string.french,
        R.string.german,
        R.string.italian,
        R.string.japanese,
        R.string.korean,
        R.string.polish,
        R.string.portuguese,
        R.string.russian,
        R.string.spanish,
        R.string.turkish};

    /**
     * Entry 0 is evaluated once at class initialization, so later Locale.setDefault calls do not
     * change it.
     */
    public static final Locale[] LOCALE_VALUE = {
            Locale.getDefault(),
            Locale.SIMPLIFIED_CHINESE,
            Locale.TRADITIONAL_CHINESE,
            new Locale("cs", "CZ"),
            Locale.ENGLISH,
            Locale.FRENCH,
            Locale.GERMAN,
            Locale.ITALIAN,
            Locale.JAPANESE,
            Locale.KOREAN,
            new Locale("pl", "PL"),
            new Locale("pt", "BR"),
            new Locale("ru", "RU"),
            new Locale("es", "ES"),
            new Locale("tr", "TR")
    };

    public LocaleManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Context setLocale(Context context) {
        return updateResources(context, getLocale());
    }

    public int getLocale() {
        return prefs.getInt(LANGUAGE_KEY, 0);
    }

    public Context setNewLocale(Context context, int language) {
        // commit writes synchronously, so a context created afterwards reads the new index.
        prefs.edit().putInt(LANGUAGE_KEY, language).commit();
        return updateResources(context, language);
    }

    private Context updateResources(Context context, int position) {

        // Also changes the process-wide default locale, which is used by formatting calls that
        // don't pass a locale. An index outside 0 to 14 throws ArrayIndexOutOfBoundsException.
        Locale.setDefault(LOCALE_VALUE[position]);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(LOCALE_VALUE[position]);
        // The given context is left unchanged, so callers must use the returned one.
        return context.createConfigurationContext(config);
    }

    public static Locale getLocale(Resources res) {
        Configuration config = res.getConfiguration();
        return config.getLocales().get(0);
    }
}
