/*
 * Tracks a user's purchased avatar items in user_avatar_items_purchased. Rows are written with
 * replace-on-conflict, read per user and item or per user, and deleted per item or for a whole
 * user.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemPurchased;

import java.util.List;

@Dao
public interface UserAvatarItemPurchasedDao {

    /**
     * REPLACE removes a row that conflicts on key or unique constraint before inserting; the
     * return value is the new SQLite row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long store(final UserAvatarItemPurchased userAvatarItemPurchased);

    /**
     * Null means this user has no purchase row for the item.
     */
    @Query("" +
            "SELECT * " +
            "FROM user_avatar_items_purchased " +
            "WHERE user_id = :userId AND item_id = :itemId" +
            "")
    UserAvatarItemPurchased fetchByUserIdAndItemId(
            final String userId,
            final long itemId);

    @Query("" +
            "DELETE FROM user_avatar_items_purchased " +
            "WHERE user_id = :userId AND item_id = :itemId" +
            "")
    void deleteByUserIdAndItemId(final String userId, final long itemId);

    /**
     * Deletes every purchase row of the user.
     */
    @Query("" +
            "DELETE FROM user_avatar_items_purchased " +
            "WHERE user_id = :userId" +
            "")
    void deleteByUserId(final String userId);

    @Query("" +
            "SELECT * " +
            "FROM user_avatar_items_purchased " +
            "WHERE user_id = :userId" +
            "")
    List<UserAvatarItemPurchased> fetchAllByUserId(final String userId);

}
