/*
 * Room row of latest_user_chapter recording which chapter a user last had for a subject.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

/**
 * The composite primary key allows one row per user and subject, so saving a new chapter for the
 * same pair needs a replace or update rather than a second row. Deleting the user, the subject or
 * the referenced chapter cascades and removes the row.
 */
@Entity(
        tableName = "latest_user_chapter",
        primaryKeys = {"user_id", "subject_id"},
        foreignKeys = {
                @ForeignKey(entity = User.class, parentColumns = "user_id", childColumns = "user_id", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = Subject.class, parentColumns = "id", childColumns = "subject_id", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = Chapter.class, parentColumns = "id", childColumns = "chapter_id", onDelete = ForeignKey.CASCADE)
        },
        indices = {@Index("user_id"), @Index("subject_id"), @Index("chapter_id")}
)
public class LatestUserChapter implements DataEntity {
    @NonNull
    @ColumnInfo(name = "user_id")
    public String userId;
    @NonNull
    @ColumnInfo(name = "subject_id")
    public Long subjectId;
    // Nullable, unlike the two key columns.
    @ColumnInfo(name = "chapter_id")
    public Long chapterId;

    public LatestUserChapter(
            final String userId,
            final Long subjectId,
            final Long chapterId) {
        this.userId = userId;
        this.subjectId = subjectId;
        this.chapterId = chapterId;
    }
}
