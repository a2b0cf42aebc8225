package de.dortevo.university.mobile.languageapplication.data.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A content unit with nullable links to chapter, storyline, slideshow and preview image. The boxed
 * Long fields may be null, while id and index always hold a value.
 */
public class ContentUnit implements PresentableEntity, Serializable {
    public final long id;
    public final Long chapterId;
    public final int index;
    public final String title;
    public final String method;
    public final String activityId;
    public final Long storylineId;
    public final Long slideshowId;
    public final Long previewImageId;
    public final String contentUrl;
    public final String zippedContentUrl;
    public final long zippedContentUrlSize;
    public final String aiInitialQuestion;
    public final Date remoteUpdatedAt;
    /**
     * keywords is the only mutable field and the constructor never sets it. It stays null until a
     * caller assigns it, so read it with a null check.
     */
    public List<Keyword> keywords;

    public ContentUnit(final long id, final Long chapterId, final int index, final String title, final String method, final String activityId, final Long storylineId, final Long slideshowId, final Long previewImageId, final String contentUrl, final String zippedContentUrl, final long zippedContentUrlSize, final String aiInitialQuestion, final Date remoteUpdatedAt) {
        this.id = id;
        this.chapterId = chapterId;
        this.index = index;
        this.title = title;
        this.method = method;
        this.activityId = activityId;
        this.storylineId = storylineId;
        this.slideshowId = slideshowId;
        this.previewImageId = previewImageId;
        this.contentUrl = contentUrl;
        this.zippedContentUrl = zippedContentUrl;
        this.zippedContentUrlSize = zippedContentUrlSize;
        this.aiInitialQuestion = aiInitialQuestion;
        this.remoteUpdatedAt = remoteUpdatedAt;
    }
}
