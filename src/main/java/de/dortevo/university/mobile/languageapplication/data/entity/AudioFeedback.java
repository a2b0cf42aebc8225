package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

/**
 * Expirable feedback record that refers to an asset only by assetId.
 */
public class AudioFeedback implements ExpirableEntity {

    public final long id;

    public final int scoreType;
    public final long assetId;
    public final String language;
    public final String audioFeedbackType;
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
     * A null language prints bare as null, otherwise quoted. audioFeedbackType is always quoted,
     * so a null type prints as 'null'.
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
