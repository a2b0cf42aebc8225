/*
 * Normalises optional strings: null, empty and the literal text "null" all count as absent, and
 * opt substitutes a caller-given fallback for them.
 */
package de.dortevo.university.mobile.languageapplication.api.tools;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class Strings {

    private Strings() { }

    @Nullable
    public static String optNullable(final String value) {
        if (value == null) return null;
        if (value.isEmpty()) return null;
        // Matching "null" catches a JSON null read through optString; whitespace is not trimmed,
        // so " " is kept.
        if (value.equals("null")) return null;

        return value;
    }

    @Nullable
    public static String optNullable(final JSONObject data, final String key) {
        // optString gives an empty string for a missing key, which the overload above maps to
        // null.
        String value = data.optString(key);
        return optNullable(value);
    }

    @Nullable
    public static String opt(final JSONObject data, final String key, final String fallback) {
        String value = optNullable(data, key);
        return opt(value, fallback);
    }

    @Nullable
    public static String opt(final String value, final String fallback) {
        String proposedValue = optNullable(value);
        if (proposedValue == null) {
            return fallback;
        } else {
            return proposedValue;
        }
    }

}
