/*
 * Builds the download address of a release APK by putting the version string into a fixed
 * template; a null version gives null.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

public class ReleaseApks {
    public static final String TAG_PUBLIC = "public";

    private ReleaseApks() {
    }

    public static String getUrl(final String version) {
        if (version == null) {
            return null;
        } else {
            return String.format("https://storage.example/releases/%s.apk", version);
        }
    }
}
