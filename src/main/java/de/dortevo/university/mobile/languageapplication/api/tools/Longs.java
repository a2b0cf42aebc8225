/*
 * Reads an optional long from JSON, returning null instead of a sentinel.
 */
package de.dortevo.university.mobile.languageapplication.api.tools;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class Longs {

    private Longs() { }

    @Nullable
    public static Long optNullable(final JSONObject data, final String key) {
        // -1 doubles as the fallback, so a missing key, a non-numeric value and a stored -1 all
        // give null.
        long value = data.optLong(key, -1);
        if (value == -1) return null;

        return value;
    }

}
