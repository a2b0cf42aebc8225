/*
 * Immutable pair of a content unit id and a slideshow type string, set once by the constructor.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class ContentUnitIdSlideshowType {
    public final long contentUnitId;
    public final String slideshowType;

    public ContentUnitIdSlideshowType(final long contentUnitId, final String slideshowType) {
        this.contentUnitId = contentUnitId;
        this.slideshowType = slideshowType;
    }
}
