/*
 * Room row holding one keyboard layout per language as raw text; whether it is current is judged
 * by UpToDateChecker, as for DownloadableType.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

/**
 * The virtual keyboard layout of a language, kept as the JSON text it was received as.
 */
@Entity(tableName = "keyboards")
public class Keyboard implements ExpirableEntity {

    /**
     * With autoGenerate, a Keyboard built with id 0 gets a new id from SQLite when inserted, while
     * a non-zero id is stored as given.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;

    /**
     * No unique index on language, so several rows for the same language can exist side by side.
     */
    @ColumnInfo(name = "language")
    public final String language;

    /**
     * Stored as a plain string; nothing here parses or validates it.
     */
    @ColumnInfo(name = "data")
    public final String data;

    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    public Keyboard(final long id, final String language, final String data, final Date updatedAt) {
        this.id = id;
        this.language = language;
        this.data = data;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
