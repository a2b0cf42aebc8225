package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * All three values are stored as given, without checks or parsing.
 */
@SuppressWarnings("unused")
public class ReleaseApk implements DataEntity {

    public final String tag;

    public final String version;

    public final String url;

    public ReleaseApk(final String tag, final String version, final String url) {
        this.tag = tag;
        this.version = version;
        this.url = url;
    }
}
