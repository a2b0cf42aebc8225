/*
 * A Room row in avatar_offline_bundle_bodies with a name, type, asset id and mutable active flag.
 * It also has two non-persisted lists for the body's items and slots.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.List;

@Entity(tableName = "avatar_offline_bundle_bodies")
public class AvatarOfflineBundleBody implements DataEntity {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "name")
    public final String name;
    @ColumnInfo(name = "type")
    public final String type;
    @ColumnInfo(name = "asset_id")
    public final long assetId;

    /**
     * Not final, so the flag can be toggled on a loaded instance and saved again.
     */
    @ColumnInfo(name = "active")
    public boolean active;

    @Ignore
    public List<AvatarOfflineBundleItem> items;

    @Ignore
    public List<AvatarOfflineBundleSlot> slots;

    public AvatarOfflineBundleBody(long id, String name, String type, long assetId, boolean active) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.assetId = assetId;
        this.active = active;
    }
}
