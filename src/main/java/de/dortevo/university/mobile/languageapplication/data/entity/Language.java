package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.io.Serializable;
import java.util.Date;

/**
 * A language that is serializable and can expire.
 */
public class Language implements ExpirableEntity, Serializable {
    public final long id;
    public final String name;
    public final String code;
    public final String detailCode;
    public final String transcription;
    public final Date updatedAt;

    public Language(
            final long id,
            final String name,
            final String code,
            final String detailCode,
            final String transcription,
            final Date updatedAt) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.detailCode = detailCode;
        this.transcription = transcription;
        this.updatedAt = updatedAt;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it also changes this entity.
     */
    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * The freshness decision is left to UpToDateChecker.
     */
    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
