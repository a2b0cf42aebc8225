/*
 * Resolves the on-screen keyboard layout for a URL and loads it from the app's raw resources.
 * getLanguageCode turns a keyboard URL into a language code, getKeyboardInputStream maps that code
 * to a raw resource name with English as the fallback, and getDefault wraps the English layout in
 * a Keyboard entity.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import android.content.res.Resources;

import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;

import java.io.InputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VirtualKeyboard {

    private static final String KEYBOARD_DEFAULT_URL_NEEDLE = "/keyboard";
    private static final String KEYBOARD_ALL_URL_NEEDLE = "/keyboard/all";
    /**
     * Matches a URL ending in /keyboard?code= followed by lowercase letters or underscores, e.g.
     * .../keyboard?code=es_es yields es_es; uppercase letters or hyphens do not match.
     */
    private static final Pattern KEYBOARD_CODED_PATTERN = Pattern.compile("^.*/keyboard\\?code=([a-z_]+)$");

    public static final String DEFAULT_LANGUAGE_CODE = "en";
    public static final String ALL_LANGUAGE_CODES = "all";

    private VirtualKeyboard() {}

    public static boolean isKeyboardUrl(final String url) {
        return url.endsWith(KEYBOARD_DEFAULT_URL_NEEDLE) || url.endsWith(KEYBOARD_ALL_URL_NEEDLE) || KEYBOARD_CODED_PATTERN.matcher(url).find();
    }

    public static String getLanguageCode(final String url) {
        String code = null;
        // Checks run in order; a URL matching none of the three forms yields null.
        if (url.endsWith(KEYBOARD_DEFAULT_URL_NEEDLE)) {
            code = DEFAULT_LANGUAGE_CODE;
        } else if (url.endsWith(KEYBOARD_ALL_URL_NEEDLE)) {
            code = ALL_LANGUAGE_CODES;
        } else {
            Matcher matcher = KEYBOARD_CODED_PATTERN.matcher(url);
            if (matcher.find()) {
                code = matcher.group(1);
            }
        }

        return code;
    }

    public static InputStream getKeyboardInputStream(final Resources resources,
                                                     final String packageName,
                                                     final String languageCode) {
        try {
            // getIdentifier returns 0 for a missing name, so an unknown code such as keyboard_xx
            // makes openRawResource throw and the catch below opens keyboard_en instead.
            int keyboardResource = resources.getIdentifier(
                    languageCode.equals(VirtualKeyboard.ALL_LANGUAGE_CODES) ?
                            "keyboards_all" :
                            "keyboard_" + VirtualKeyboard.mapKeyboardCode(languageCode),
                    "raw",
                    packageName
            );

            return resources.openRawResource(keyboardResource);
        } catch (Resources.NotFoundException e) {
            return resources.openRawResource(resources.getIdentifier(
                    "keyboard_en",
                    "raw",
                    packageName
            ));
        }
    }

    public static Keyboard getDefault(final Resources resources, final String packageName) {
        // Id 0, language en, the English layout text and the current time.
        return new Keyboard(0L, "en", Strings.inputStreamToString(getKeyboardInputStream(resources, packageName, VirtualKeyboard.DEFAULT_LANGUAGE_CODE)), new Date());
    }

    public static String mapKeyboardCode(final String languageCode) {
        // Android resource names allow only lowercase letters, digits and underscores, so es-ES is
        // renamed; other codes pass through unchanged.
        if (languageCode.equals("es-ES")) {
            return "es_es";
        }
        return languageCode;
    }
}
