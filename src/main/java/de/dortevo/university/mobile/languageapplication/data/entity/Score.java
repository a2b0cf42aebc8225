/*
 * Room entity storing a score per user and content unit. Its foreign keys point at users and
 * content units with cascading delete, so removing either parent removes its scores, and both
 * foreign-key columns are indexed for those lookups. empty() builds an unsaved placeholder
 * carrying the not-set markers from Scores, and the shorter constructor passes id 0 so Room
 * assigns the key.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.Scores;

@SuppressWarnings("unused")
@Entity(
        tableName = "scores",
        foreignKeys = {
                @ForeignKey(entity = User.class, parentColumns = "user_id", childColumns = "user_id", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = ContentUnit.class, parentColumns = "id", childColumns = "content_unit_id", onDelete = ForeignKey.CASCADE)
        },
        indices = {@Index("content_unit_id"), @Index("user_id")}
)
public class Score implements DataEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "user_id")
    public final String userId;

    @ColumnInfo(name = "content_unit_id")
    public final long contentUnitId;

    @ColumnInfo(name = "value")
    public final double value;

    // An integer kept next to the double value. Scores.CALCULATED_NOT_SET marks it as not yet
    // computed.
    @ColumnInfo(name = "calculated")
    public final int calculated;

    // Builds an unsaved score whose value and calculated fields hold the not-set markers, so
    // callers can compare against those markers to spot a score that was never filled in.
    public static Score empty(
            final String userId,
            final long contentUnitId) {

        return new Score(userId, contentUnitId, Scores.VALUE_NOT_SET, Scores.CALCULATED_NOT_SET);
    }

    @Ignore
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
