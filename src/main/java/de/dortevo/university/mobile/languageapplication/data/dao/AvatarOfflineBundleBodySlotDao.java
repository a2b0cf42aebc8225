/*
 * Room access to the link rows that tie avatar bundle slots to bodies: replacing store, list per
 * body and full clear.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodySlot;

import java.util.List;

@Dao
public interface AvatarOfflineBundleBodySlotDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final AvatarOfflineBundleBodySlot avatarOfflineBundleBodySlot);

    /**
     * Returns an empty list, not null, when the body has no slots.
     */
    @Query("" +
            "SELECT * " +
            "FROM avatar_offline_bundle_body_slots " +
            "WHERE body_id = :bodyId " +
            "")
    public List<AvatarOfflineBundleBodySlot> fetchAllByBodyId(final long bodyId);

    /**
     * Empties the table with no filter.
     */
    @Query("" +
            "DELETE FROM avatar_offline_bundle_body_slots " +
            "")
    public void deleteAll();

}
