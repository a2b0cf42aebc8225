/*
 * Applies and remembers the app's UI language: a language code plus an optional extra, which is
 * either a region prefixed with "r" or a script. setLocale persists both values in the default
 * SharedPreferences and sets the JVM default Locale. It then rewrites the resource configuration
 * of the given context and of the application context, putting the chosen locale ahead of the
 * existing ones. The two fields cache the last values read or applied, and the context-free
 * getters report them with fallbacks.
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;

import androidx.preference.PreferenceManager;

import de.dortevo.university.mobile.languageapplication.data.tools.Languages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jalvavo.instancefactory.Fi;

import timber.log.Timber;

public class LocaleManager {
    /**
     * Set both by setLocale and by the context getters. Stays null until one of them runs.
     */
    private String language = null;
    private String extra = null;

    private Context applicationContext;

    public LocaleManager () {
        this(
            Fi.get(ApplicationContext.class)
        );
    }

    public LocaleManager (final Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Reapplies the stored choice, and the getters also refresh the cached fields. With nothing
     * stored, the context's current locale language is used.
     */
    public Context setLocale (final Context context) {
        return setLocale(context, getLanguage(context), getExtra(context));
    }

    public Context setLocale (final Context context, final String dictionaryLanguageCode) {
        // Converts the dictionary code to Android form and splits it. Element 0 is passed as the
        // language and element 1 as the extra.
        String[] languageCodes = Languages.normalizeLanguageCode(
                Languages.dictionaryLanguageCodeToAndroidLanguageCode(dictionaryLanguageCode)
        );

        return setLocale(context, languageCodes[0], languageCodes[1]);
    }

    public Context setLocale (final Context context, final String language, final String extra) {
        Context result = context;

        // A null or empty language leaves everything untouched and returns the context as given.
        if (language != null && !language.isEmpty()) {
            persistLanguage(context, language);
            this.language = language;

            persistExtra(context, extra);
            this.extra = extra;

            try {
                if (extra != null) {
                    // An extra like "rBR" is a region: the "r" is stripped, giving new
                    // Locale("pt", "BR"). Any other extra, such as "Latn", is used as a script.
                    if (extra.startsWith("r")) {
                        Locale locale = new Locale(language, extra.substring(1));
                        result = setLocale(context, locale);
                    } else {
                        Locale locale = new Locale.Builder().setLanguage(language).setScript(extra).build();
                        result = setLocale(context, locale);
                    }
                } else {
                    Locale locale = new Locale(language);
                    result = setLocale(context, locale);
                }
            } catch (Exception e) {
                Locale locale = new Locale(language);
                result = setLocale(context, locale);
            }
        }

        return result;
    }

    private Context setLocale (final Context context, final Locale locale) {
        // The JVM default changes even when context is null. In that case the application context
        // is returned without touching its configuration.
        Locale.setDefault(locale);

        if (context == null) {
            return applicationContext;
        }

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        LocaleList localeList = configuration.getLocales();

        // Copies the current locales without duplicates, then moves the chosen one to the front.
        // For example, [en_US, de_DE] with de_DE chosen becomes [de_DE, en_US].
        List<Locale> localeFallbackList = new ArrayList<>();
        for (int i = 0; i < localeList.size(); i++) {
            Locale fallbackLocale = localeList.get(i);

            if (!localeFallbackList.contains(fallbackLocale)) {
                localeFallbackList.add(fallbackLocale);
            }
        }
        localeFallbackList.remove(locale);
        localeFallbackList.add(0, locale);

        Locale[] localeFallbackArray = localeFallbackList.toArray(new Locale[0]);

        try {
            configuration.setLocales(new LocaleList(localeFallbackArray));
        } catch (IllegalArgumentException e) {
            Timber.e(e, "Failed to set locales: %s", Arrays.toString(localeFallbackArray));
            configuration.setLocales(new LocaleList(locale));
        }

        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());

        // Also updates the application context. The nested call stops there, because that context
        // equals applicationContext.
        if (context != applicationContext) {
            setLocale(applicationContext, locale);
        }

        return context;
    }

    public String getLanguage () {
        // Falls back to "en" before any language has been read or set.
        return (language != null) ? language : "en";
    }

    public String getLanguage (final Context context) {
        String androidLanguage = getLocale(context).getLanguage();

        language = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("language_key", androidLanguage);

        return language;
    }

    public String getExtra () {
        // Returns the text "null" rather than null when no extra is known.
        return (extra != null) ? extra : "null";
    }

    public String getExtra (final Context context) {
        extra = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("extra_key", null);

        return extra;
    }

    public Locale getLocale (final Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    private void persistLanguage (final Context context, final String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String androidLanguage = getLocale(context).getLanguage();

        // Skips the write when the stored value, or the current locale's language if nothing is
        // stored, already equals the new one.
        if (language != null && language.equals(preferences.getString("language_key", androidLanguage))) {
            return;
        }

        preferences
                .edit()
                .putString("language_key", language)
                .commit();
    }

    private void persistExtra (final Context context, final String extra) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A null extra is always written, and writing null removes the stored key. An equal
        // non-null value is skipped.
        if (extra != null && extra.equals(preferences.getString("extra_key", null))) {
            return;
        }

        preferences
                .edit()
                .putString("extra_key", extra)
                .commit();
    }
}
