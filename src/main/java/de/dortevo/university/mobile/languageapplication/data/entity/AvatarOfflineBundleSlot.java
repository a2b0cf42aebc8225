/*
 * A Room row in avatar_offline_bundle_slots holding a named slot with a display position and asset
 * id. It is the parent of items and body-slot links.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "avatar_offline_bundle_slots")
public class AvatarOfflineBundleSlot implements DataEntity {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "name")
    public final String name;
    /**
     * An int position that, by its name, sets where the slot appears among others.
     */
    @ColumnInfo(name = "view_order")
    public final int viewOrder;
    @ColumnInfo(name = "asset_id")
    public final long assetId;

    public AvatarOfflineBundleSlot(long id, String name, int viewOrder, long assetId) {
        this.id = id;
        this.name = name;
        this.viewOrder = viewOrder;
        this.assetId = assetId;
    }
}
