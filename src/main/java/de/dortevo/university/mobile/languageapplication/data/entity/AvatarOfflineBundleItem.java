/*
 * A Room row in avatar_offline_bundle_items describing a named, priced item that belongs to a
 * slot. It has hidden and active flags and a transient slot asset id. Each item must reference an
 * existing slot row.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Deleting a slot deletes its items. That in turn removes their rows in
 * avatar_offline_bundle_body_items through that table's own cascade. The slot_id index keeps the
 * lookup cheap.
 */
@Entity(
        tableName = "avatar_offline_bundle_items",
        foreignKeys = @ForeignKey(entity = AvatarOfflineBundleSlot.class, parentColumns = "id", childColumns = "slot_id", onDelete = ForeignKey.CASCADE),
        indices = @Index("slot_id")
)
public class AvatarOfflineBundleItem implements DataEntity {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "name")
    public final String name;
    @ColumnInfo(name = "price")
    public final double price;
    @ColumnInfo(name = "asset_id")
    public final long assetId;
    /**
     * A nullable Long that is not stored. The constructor always resets it to null, so it holds a
     * value only after a caller sets it.
     */
    @Ignore
    public Long slotAssetId;
    @ColumnInfo(name = "slot_id")
    public final long slotId;

    /**
     * hidden is fixed at construction, while active is mutable.
     */
    @ColumnInfo(name = "hidden")
    public final boolean hidden;

    @ColumnInfo(name = "active")
    public boolean active;

    public AvatarOfflineBundleItem(long id, String name, double price, long assetId, long slotId, boolean hidden, boolean active) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.assetId = assetId;
        this.slotAssetId = null;
        this.slotId = slotId;
        this.hidden = hidden;
        this.active = active;
    }
}
