/*
 * Room access to avatar bundle items, read all, by id, or per body through the body item link
 * table, with a replacing store and a full clear.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;

import java.util.List;

@Dao
public interface AvatarOfflineBundleItemDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final AvatarOfflineBundleItem avatarOfflineBundleItem);

    /**
     * Starts from the link rows for the body and joins each to its item. Because WHERE tests the
     * item's active = 1, link rows with no matching item or with an inactive item are dropped, so
     * the LEFT JOIN behaves like an inner join here.
     */
    @Query("" +
            "SELECT avatar_offline_bundle_items.* " +
            "FROM avatar_offline_bundle_body_items " +
            "LEFT JOIN avatar_offline_bundle_items ON avatar_offline_bundle_items.id = avatar_offline_bundle_body_items.item_id " +
            "WHERE avatar_offline_bundle_items.active = 1 AND avatar_offline_bundle_body_items.body_id = :bodyId " +
            "")
    public List<AvatarOfflineBundleItem> fetchAllByBodyId(final long bodyId);

    @Query("" +
            "SELECT * " +
            "FROM avatar_offline_bundle_items " +
            "")
    public List<AvatarOfflineBundleItem> fetchAll();

    @Query("" +
            "SELECT * " +
            "FROM avatar_offline_bundle_items " +
            "WHERE id = :id " +
            "LIMIT 1 " +
            "")
    public AvatarOfflineBundleItem fetchById(final long id);

    @Query("" +
            "DELETE FROM avatar_offline_bundle_items " +
            "")
    public void deleteAll();

}
