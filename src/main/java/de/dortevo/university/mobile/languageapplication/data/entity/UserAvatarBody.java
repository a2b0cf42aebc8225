/*
 * Room row linking a user to the representation chosen for one avatar body. The composite key
 * allows one row per user and body, and the row is deleted when its User row is deleted.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

/**
 * The representation a user chose for one avatar body; one row per user and body.
 */
@Entity(
        tableName = "user_avatar_bodies",
        primaryKeys = {"user_id", "body_id"},
        foreignKeys = @ForeignKey(entity = User.class, parentColumns = "user_id", childColumns = "user_id", onDelete = ForeignKey.CASCADE),
        indices = {@Index("user_id"), @Index("body_id")}
)
public class UserAvatarBody implements DataEntity {

    @NonNull
    @ColumnInfo(name = "user_id")
    public final String userId;

    // Only user_id has a foreign key, so body_id and representation_id are not checked against any
    // table here.
    @ColumnInfo(name = "body_id")
    public final long bodyId;

    @ColumnInfo(name = "representation_id")
    public final long representationId;

    public UserAvatarBody(final String userId, final long bodyId, final long representationId) {
        this.userId = userId;
        this.bodyId = bodyId;
        this.representationId = representationId;
    }
}
