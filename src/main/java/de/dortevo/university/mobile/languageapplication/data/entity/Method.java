/*
 * Room entity for the methods table: one row per method, with its ordering index, name, an
 * optional asset, a content URL and a timestamp. It meets ExpirableEntity by exposing updatedAt
 * and passing itself to UpToDateChecker, so the freshness rule lives in that checker.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

@SuppressWarnings("unused")
@Entity(tableName = "methods")
public class Method implements ExpirableEntity {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "index")
    public final int index;

    @ColumnInfo(name = "name")
    public final String name;

    /**
     * Boxed Long so the column can hold null when a method has no asset.
     */
    @ColumnInfo(name = "asset_id")
    public final Long assetId;

    @ColumnInfo(name = "content_url")
    public final String contentUrl;

    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    public Method(
            final long id,
            final int index,
            final String name,
            final Long assetId,
            final String contentUrl,
            final Date updatedAt) {

        this.id = id;
        this.index = index;
        this.name = name;
        this.assetId = assetId;
        this.contentUrl = contentUrl;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean isUpToDate() {
        // Passes this instance to the checker, which can read the stored timestamp through
        // getUpdatedAt.
        return UpToDateChecker.isUpToDate(this);
    }
}
