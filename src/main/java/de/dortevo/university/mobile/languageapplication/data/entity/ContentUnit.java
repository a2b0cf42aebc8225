/*
 * Room row of the content_units table describing one unit: its chapter, position, title, method,
 * several optional linked ids, content URLs, the zipped content size and the remote update time.
 * It is Serializable, as is Keyword, so a whole unit with its keyword list can be passed where
 * Java serialization is used.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Entity(tableName = "content_units")
public class ContentUnit implements PresentableEntity, Serializable {
    /**
     * With autoGenerate, an id of 0 is treated as unset, so Room assigns a new id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;
    /**
     * Boxed Long columns such as this one, storylineId, slideshowId and previewImageId accept
     * null, while primitive columns like index and zippedContentUrlSize always hold a value.
     */
    @ColumnInfo(name = "chapter_id")
    public final Long chapterId;
    @ColumnInfo(name = "index")
    public final int index;
    @ColumnInfo(name = "title")
    public final String title;
    @ColumnInfo(name = "method")
    public final String method;
    @ColumnInfo(name = "activity_id")
    public final String activityId;
    @ColumnInfo(name = "storyline_id")
    public final Long storylineId;
    @ColumnInfo(name = "slideshow_id")
    public final Long slideshowId;
    @ColumnInfo(name = "preview_image_id")
    public final Long previewImageId;
    @ColumnInfo(name = "content_url")
    public final String contentUrl;
    @ColumnInfo(name = "zipped_content_url")
    public final String zippedContentUrl;
    @ColumnInfo(name = "zipped_content_url_size")
    public final long zippedContentUrlSize;
    @ColumnInfo(name = "ai_initial_question")
    public final String aiInitialQuestion;
    @ColumnInfo(name = "remote_updated_at")
    public final Date remoteUpdatedAt;
    @Ignore
    public List<Keyword> keywords;

    /**
     * Room builds rows through this constructor, matching parameters to columns by name; keywords
     * is not among them.
     */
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
