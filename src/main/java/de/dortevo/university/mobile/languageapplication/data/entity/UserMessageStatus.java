/*
 * Room row joining a user and a message with a read flag. The composite key allows one status per
 * user and message, and the row is deleted when either its User row or its Message row is deleted,
 * through the two cascading foreign keys.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

/**
 * Whether a user has read a message; removed with the user or the message.
 */
@Entity(
        tableName = "user_message_status",
        primaryKeys = {"user_id", "message_id"},
        foreignKeys = {
                @ForeignKey(entity = User.class, parentColumns = "user_id", childColumns = "user_id", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = Message.class, parentColumns = "id", childColumns = "message_id", onDelete = ForeignKey.CASCADE)
        },
        indices = {@Index("message_id"), @Index("user_id")}
)
public class UserMessageStatus implements DataEntity {

    @NonNull
    @ColumnInfo(name = "user_id")
    public final String userId;

    @ColumnInfo(name = "message_id")
    public final long messageId;

    // Room stores the boolean as an integer column: 1 for read, 0 for unread.
    @ColumnInfo(name = "read")
    public final boolean read;

    public UserMessageStatus(final String userId, final long messageId, final boolean read) {
        this.userId = userId;
        this.messageId = messageId;
        this.read = read;
    }
}
