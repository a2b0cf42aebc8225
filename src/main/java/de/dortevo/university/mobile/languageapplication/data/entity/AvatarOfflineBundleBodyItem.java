/*
 * A Room join row linking one body to one item, plus an asset id. It lets a body have many items
 * and an item belong to many bodies.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * With CASCADE, deleting a body or an item deletes every link row pointing at it. A link row can
 * only be inserted if both parents already exist. The indices let those lookups and cascades find
 * child rows without scanning the whole table.
 */
@Entity(
        tableName = "avatar_offline_bundle_body_items",
        foreignKeys = {
                @ForeignKey(entity = AvatarOfflineBundleBody.class, parentColumns = "id", childColumns = "body_id", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = AvatarOfflineBundleItem.class, parentColumns = "id", childColumns = "item_id", onDelete = ForeignKey.CASCADE)
        },
        indices = {@Index("body_id"), @Index("item_id")}
)
public class AvatarOfflineBundleBodyItem implements DataEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;
    @ColumnInfo(name = "body_id")
    public long bodyId;
    @ColumnInfo(name = "item_id")
    public long itemId;
    // This is not covered by a foreign key, so it is not checked against any table.
    @ColumnInfo(name = "asset_id")
    public final long assetId;

    public AvatarOfflineBundleBodyItem(long id, long bodyId, long itemId, long assetId) {
        this.id = id;
        this.bodyId = bodyId;
        this.itemId = itemId;
        this.assetId = assetId;
    }
}
