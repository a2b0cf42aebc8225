/*
 * Holds a debug flag fixed at false and an empty hook for unhandled URLs.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn;

public class Debug
{
    public static final boolean DEBUG = false;

    public static void toastUnhandledUrl(final String url)
    {
    }
}
