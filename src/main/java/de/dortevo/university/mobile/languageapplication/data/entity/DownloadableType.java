/*
 * Room row for one downloadable type, keyed by an id that is stored as given rather than
 * generated, with a nullable icon asset reference. Whether the row is still current is decided by
 * UpToDateChecker, which Keyboard uses as well.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

/**
 * A kind of downloadable with the asset of its icon (assetId may be null).
 */
@Entity(tableName = "downloadable_types")
public class DownloadableType implements ExpirableEntity {

    /**
     * Not autoGenerate, so the caller's id is stored as it is, and a second row with the same id
     * conflicts with the first.
     */
    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "name")
    public final String name;

    @ColumnInfo(name = "asset_id")
    public final Long assetId;

    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    public DownloadableType(final long id, final String name, final Long assetId, final Date updatedAt) {
        this.id = id;
        this.name = name;
        this.assetId = assetId;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Delegates entirely to UpToDateChecker, so the staleness rule is kept in that one place for
     * all entities that call it.
     */
    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
