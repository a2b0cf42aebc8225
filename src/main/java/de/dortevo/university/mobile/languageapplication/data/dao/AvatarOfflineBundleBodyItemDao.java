/*
 * Room access to the link rows that tie avatar bundle items to bodies, read per body or per body
 * and item pair, with a replacing store and a full clear.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodyItem;

import java.util.List;

@Dao
public interface AvatarOfflineBundleBodyItemDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final AvatarOfflineBundleBodyItem avatarOfflineBundleBodyItem);

    /**
     * All link rows for one body, in no set order since the query has no ORDER BY.
     */
    @Query("" +
            "SELECT * " +
            "FROM avatar_offline_bundle_body_items " +
            "WHERE body_id = :bodyId " +
            "")
    public List<AvatarOfflineBundleBodyItem> fetchAllByBodyId(final long bodyId);

    /**
     * Matches both body_id and item_id; the parameter named id is the item id. Returns null if no
     * such link exists.
     */
    @Query("" +
            "SELECT * " +
            "FROM avatar_offline_bundle_body_items " +
            "WHERE body_id = :bodyId AND item_id = :id " +
            "LIMIT 1 " +
            "")
    public AvatarOfflineBundleBodyItem fetchByBodyIdAndItemId(final long bodyId, final long id);

    @Query("" +
            "DELETE FROM avatar_offline_bundle_body_items " +
            "")
    public void deleteAll();

}
