/*
 * A Room row in the assets table holding a type, title, byte count, content location and local
 * update stamp. isUpToDate delegates the freshness decision to UpToDateChecker.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

@Entity(tableName = "assets")
public class Asset implements ExpirableEntity {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;
    @ColumnInfo(name = "type")
    public final String type;
    @ColumnInfo(name = "title")
    public final String title;
    /**
     * A long, so sizes beyond the int range fit without overflow.
     */
    @ColumnInfo(name = "size")
    public final long size;
    @ColumnInfo(name = "content_url")
    public final String contentUrl;
    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    public Asset(long id, String type, String title, long size, String contentUrl, Date updatedAt) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.size = size;
        this.contentUrl = contentUrl;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * UpToDateChecker decides with this whole object, which carries the updatedAt stamp given at
     * construction.
     */
    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
