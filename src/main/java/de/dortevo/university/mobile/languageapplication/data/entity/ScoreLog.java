package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;

/**
 * Same fields as Score plus updatedAt; id is 0 when built without one.
 */
@SuppressWarnings("unused")
public class ScoreLog implements DataEntity {

    public final long id;

    public final String userId;

    public final long contentUnitId;

    public final double value;

    public final int calculated;

    public final Date updatedAt;

    /**
     * Passes updatedAt through unchanged, unlike the short TranslationTerm constructor, which
     * stamps the current time.
     */
    public ScoreLog(
            final String userId,
            final long contentUnitId,
            final double value,
            final int calculated,
            final Date updatedAt) {

        this(0L, userId, contentUnitId, value, calculated, updatedAt);
    }

    public ScoreLog(
            final long id,
            final String userId,
            final long contentUnitId,
            final double value,
            final int calculated,
            final Date updatedAt) {

        this.id = id;
        this.userId = userId;
        this.contentUnitId = contentUnitId;
        this.value = value;
        this.calculated = calculated;
        this.updatedAt = updatedAt;
    }
}
