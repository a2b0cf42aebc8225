/*
 * Turns a display name into a resource-style key by making spaces and hyphens underscores and
 * lowercasing with Locale.ROOT, so "Level One-B" gives "level_one_b"; null stays null.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import java.util.Locale;

public final class Resources {
    private Resources() {
    }

    public static String toResourceSafeString(final String name) {
        if (name != null) {
            return name.replace(" ", "_").replace("-", "_").toLowerCase(Locale.ROOT);
        } else {
            return null;
        }
    }
}
