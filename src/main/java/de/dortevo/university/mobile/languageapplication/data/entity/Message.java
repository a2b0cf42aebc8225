/*
 * Room row for one message, given a new id when inserted with id 0; deleting a row also deletes
 * its UserMessageStatus rows through their cascading foreign key.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * A daily message; whether a user has read it is kept in UserMessageStatus.
 */
@Entity(tableName = "messages")
public class Message implements DataEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "title")
    public final String title;

    @ColumnInfo(name = "body")
    public final String body;

    /**
     * Stored as a column, but Message does not implement the expirable check that DownloadableType
     * and Keyboard have.
     */
    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    public Message(final long id, final String title, final String body, final Date updatedAt) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.updatedAt = updatedAt;
    }
}
