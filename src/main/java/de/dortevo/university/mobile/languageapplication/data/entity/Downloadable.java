/*
 * Room row of downloadables: a titled item of some type and language with a content URL and an
 * update time, which makes it expirable.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

@Entity(tableName = "downloadables")
public class Downloadable implements ExpirableEntity {
    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;
    @ColumnInfo(name = "language")
    public String language;
    @ColumnInfo(name = "title")
    public String title;
    @ColumnInfo(name = "type")
    public String type;
    @ColumnInfo(name = "content_url")
    public String contentUrl;
    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    public Downloadable(final long id, final String language, final String title, final String type, final String contentUrl, final Date updatedAt) {
        this.id = id;
        this.language = language;
        this.title = title;
        this.type = type;
        this.contentUrl = contentUrl;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Delegates the freshness decision to UpToDateChecker, passing this object, the same call
     * GamePack and Language make.
     */
    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
