/*
 * Room row of creation_batches: a batch with a key, a required label, a creator id, an optional
 * color and icon, and creation and update times.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "creation_batches")
public class CreationBatch implements DataEntity {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;
    /**
     * key, label, creatorId, color and icon are mutable so they can be edited in place, while id
     * and both dates stay fixed after construction.
     */
    @ColumnInfo(name = "key")
    public String key;
    @NonNull
    @ColumnInfo(name = "label")
    public String label;
    @ColumnInfo(name = "creator_id")
    public String creatorId;
    @ColumnInfo(name = "color")
    public Integer color;
    @ColumnInfo(name = "icon")
    public String icon;
    @ColumnInfo(name = "created_at")
    public final Date createdAt;
    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    public CreationBatch(
            final long id,
            final String key,
            final String label,
            final String creatorId,
            final Integer color,
            final String icon,
            final Date createdAt,
            final Date updatedAt) {
        this.id = id;
        this.key = key;
        this.label = label;
        this.creatorId = creatorId;
        this.color = color;
        this.icon = icon;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}
