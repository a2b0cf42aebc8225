/*
 * Room entity recording score entries over time. Like Score it holds a user, a content unit, a
 * value and a calculated field, adds an updatedAt timestamp, and cascade-deletes with its user or
 * content unit. The short constructor passes id 0, so each insert of such an instance gets a newly
 * generated key and entries pile up as separate rows.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Date;

@SuppressWarnings("unused")
@Entity(
        tableName = "score_logs",
        foreignKeys = {
                @ForeignKey(entity = User.class, parentColumns = "user_id", childColumns = "user_id", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = ContentUnit.class, parentColumns = "id", childColumns = "content_unit_id", onDelete = ForeignKey.CASCADE)
        },
        indices = {@Index("content_unit_id"), @Index("user_id")}
)
public class ScoreLog implements DataEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "user_id")
    public final String userId;

    @ColumnInfo(name = "content_unit_id")
    public final long contentUnitId;

    @ColumnInfo(name = "value")
    public final double value;

    @ColumnInfo(name = "calculated")
    public final int calculated;

    // Supplied by the caller. Unlike PushNotification and TranslationTerm, no constructor here
    // fills in the current time.
    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    @Ignore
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
