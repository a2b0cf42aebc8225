package de.dortevo.university.mobile.languageapplication.data.entity;

@SuppressWarnings("unused")
public class Score implements DataEntity {

    public final long id;

    public final String userId;

    public final long contentUnitId;

    /**
     * value is a double while calculated is an int.
     */
    public final double value;

    public final int calculated;

    /**
     * Placeholder with id 0, value -1.0 and calculated -1; checks for an empty score must use
     * these same values.
     */
    public static Score empty(
            final String userId,
            final long contentUnitId) {

        return new Score(userId, contentUnitId, -1.0, -1);
    }

    /**
     * Sets id to 0.
     */
    public Score(
            final String userId,
            final long contentUnitId,
            final double value,
            final int calculated) {

        this(0L, userId, contentUnitId, value, calculated);
    }

    public Score(
            final long id,
            final String userId,
            final long contentUnitId,
            final double value,
            final int calculated) {

        this.id = id;
        this.userId = userId;
        this.contentUnitId = contentUnitId;
        this.value = value;
        this.calculated = calculated;
    }
}
