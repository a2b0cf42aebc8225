package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * type is free text; no set of allowed values is enforced here.
 */
public class SlideshowType implements DataEntity {

    public final long slideshowId;

    public final String type;

    public SlideshowType(final long slideshowId, final String type) {
        this.slideshowId = slideshowId;
        this.type = type;
    }
}
