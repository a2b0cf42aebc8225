/*
 * Room row marking one avatar item as purchased by one user; the composite key makes a second row
 * for the same user and item a key conflict, and rows are deleted with their User row.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

/**
 * An avatar item the user has purchased; one row per user and item.
 */
@Entity(
        tableName = "user_avatar_items_purchased",
        primaryKeys = {"user_id", "item_id"},
        foreignKeys = @ForeignKey(entity = User.class, parentColumns = "user_id", childColumns = "user_id", onDelete = ForeignKey.CASCADE),
        indices = {@Index("user_id"), @Index("item_id")}
)
public class UserAvatarItemPurchased implements DataEntity {

    @NonNull
    @ColumnInfo(name = "user_id")
    public final String userId;

    // No foreign key on item_id, so nothing here checks that the item exists.
    @ColumnInfo(name = "item_id")
    public final long itemId;

    public UserAvatarItemPurchased(final String userId, final long itemId) {
        this.userId = userId;
        this.itemId = itemId;
    }
}
