/*
 * A Room join row linking one body to one slot. Each side is a foreign key that cascades on
 * delete.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Deleting a body or a slot removes its link rows. Inserting a link fails if either parent id is
 * missing. Both columns are indexed so these checks and cascades do not scan the table.
 */
@Entity(
        tableName = "avatar_offline_bundle_body_slots",
        foreignKeys = {
                @ForeignKey(entity = AvatarOfflineBundleBody.class, parentColumns = "id", childColumns = "body_id", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = AvatarOfflineBundleSlot.class, parentColumns = "id", childColumns = "slot_id", onDelete = ForeignKey.CASCADE)
        },
        indices = {@Index("body_id"), @Index("slot_id")}
)
public class AvatarOfflineBundleBodySlot implements DataEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;
    @ColumnInfo(name = "body_id")
    public long bodyId;
    @ColumnInfo(name = "slot_id")
    public long slotId;

    public AvatarOfflineBundleBodySlot(long id, long bodyId, long slotId) {
        this.id = id;
        this.bodyId = bodyId;
        this.slotId = slotId;
    }
}
