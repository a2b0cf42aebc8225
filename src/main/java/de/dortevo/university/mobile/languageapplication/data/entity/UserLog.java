/*
 * Room row for one logged user event. The empty flag is never stored, and Room can only build rows
 * through the public constructor, so every row it loads reports not empty.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * One logged event of a user, or the placeholder from empty(), which alone reports isEmpty().
 */
@Entity(tableName = "user_logs")
public class UserLog implements DataEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;

    @NonNull
    @ColumnInfo(name = "user_id")
    public final String userId;

    @ColumnInfo(name = "event")
    public final String event;

    @ColumnInfo(name = "note")
    public final String note;

    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    @Ignore
    private final boolean empty;

    public static UserLog empty() {
        return new UserLog();
    }

    @Ignore
    private UserLog() {
        this.id = 0L;
        this.userId = null;
        this.event = null;
        this.note = null;
        this.updatedAt = null;
        this.empty = true;
    }

    public UserLog(final long id, final String userId, final String event, final String note, final Date updatedAt) {
        this.id = id;
        this.userId = userId;
        this.event = event;
        this.note = note;
        this.updatedAt = updatedAt;
        this.empty = false;
    }

    public boolean isEmpty() {
        return empty;
    }
}
