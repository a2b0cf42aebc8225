/*
 * Room access to avatar bundle slots, read all, by id, or per body through the body slot link
 * table, with a replacing store and a full clear.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleSlot;

import java.util.List;

@Dao
public interface AvatarOfflineBundleSlotDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final AvatarOfflineBundleSlot slot);

    @Query("" +
            "SELECT * " +
            "FROM avatar_offline_bundle_slots " +
            "")
    public List<AvatarOfflineBundleSlot> fetchAll();

    /**
     * Unlike the item query, nothing filters on the joined table. A link row whose slot_id matches
     * no slot still yields a result row with every slot column NULL, and no active test is
     * applied.
     */
    @Query("" +
            "SELECT avatar_offline_bundle_slots.* " +
            "FROM avatar_offline_bundle_body_slots " +
            "LEFT JOIN avatar_offline_bundle_slots ON avatar_offline_bundle_slots.id = avatar_offline_bundle_body_slots.slot_id " +
            "WHERE avatar_offline_bundle_body_slots.body_id = :bodyId " +
            "")
    public List<AvatarOfflineBundleSlot> fetchAllByBodyId(final long bodyId);

    /**
     * Null when no slot has this id.
     */
    @Query("" +
            "SELECT * " +
            "FROM avatar_offline_bundle_slots " +
            "WHERE id = :id " +
            "LIMIT 1 " +
            "")
    public AvatarOfflineBundleSlot fetchById(final long id);

    @Query("" +
            "DELETE FROM avatar_offline_bundle_slots " +
            "")
    public void deleteAll();

}
