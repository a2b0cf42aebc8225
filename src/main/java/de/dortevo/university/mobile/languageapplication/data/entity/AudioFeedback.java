/*
 * A Room row in audio_feedbacks that ties a score type and language to an asset id, with a
 * feedback type and local update stamp. Freshness goes through UpToDateChecker as with the other
 * expirable entities. toString gives a debug view.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

@Entity(tableName = "audio_feedbacks")
public class AudioFeedback implements ExpirableEntity {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "score_type")
    public final int scoreType;
    /**
     * A plain long, not a declared foreign key. Room therefore does not check that the referenced
     * asset exists, and deleting an asset does not remove these rows.
     */
    @ColumnInfo(name = "asset_id")
    public final long assetId;
    /**
     * Nullable. toString treats a null language specially.
     */
    @ColumnInfo(name = "language")
    public final String language;
    @ColumnInfo(name = "audio_feedback_type")
    public final String audioFeedbackType;
    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    public AudioFeedback(long id, int scoreType, long assetId, String language, String audioFeedbackType, Date updatedAt) {
        this.id = id;
        this.scoreType = scoreType;
        this.assetId = assetId;
        this.language = language;
        this.audioFeedbackType = audioFeedbackType;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }

    /**
     * Language is quoted only when present, but audioFeedbackType is always wrapped in quotes.
     * With both null the text reads language=null, audioFeedbackType='null', so a null type looks
     * like the literal string null.
     */
    @Override
    public String toString() {
        return "AudioFeedback{" +
                "id=" + id +
                ", scoreType=" + scoreType +
                ", assetId=" + assetId +
                ", language=" + (language == null ? "null" : ("'" + language + '\'')) +
                ", audioFeedbackType='" + audioFeedbackType + '\'' +
                ", updatedAt=" + updatedAt +
                '}';
    }
}
