package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * Holds a tag, a version and a content url as given; no field is checked for null or format.
 */
public class ConsumerKitWrapper implements DataEntity {
    public final String tag;
    public final String version;
    public final String contentUrl;

    public ConsumerKitWrapper(final String tag, final String version, final String contentUrl) {
        this.tag = tag;
        this.version = version;
        this.contentUrl = contentUrl;
    }
}
