/*
 * Extends ContentUnit with one extra status string; the constructor passes all other values
 * unchanged to the superclass.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;

public class ContentUnitNoFilter extends ContentUnit {
    public final String status;

    /**
     * Note the parameter order: status comes before remoteUpdatedAt here, so positional calls must
     * not follow the superclass order.
     */
    public ContentUnitNoFilter(final long id, final Long chapterId, final int index, final String title, final String method, final String activityId, final Long storylineId, final Long slideshowId, final Long previewImageId, final String contentUrl, final String zippedContentUrl, final long zippedContentUrlSize, final String aiInitialQuestion, final String status, final Date remoteUpdatedAt) {
        super(id, chapterId, index, title, method, activityId, storylineId, slideshowId, previewImageId, contentUrl, zippedContentUrl, zippedContentUrlSize, aiInitialQuestion, remoteUpdatedAt);
        this.status = status;
    }
}
