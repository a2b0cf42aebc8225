/*
 * Returns the text after the last slash of a path, so "a/b/c.mp3" gives "c.mp3", and null gives an
 * empty string.
 */
package de.dortevo.university.mobile.languageapplication.cache.tools;

public final class Path {

    private Path() {}

    public static String getLastPathComponent(final String string) {
        if (string == null) {
            return "";
        }
        final String[] components = string.split("/");
        return components[components.length - 1];
    }

}
