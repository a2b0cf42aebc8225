/*
 * Room access to avatar offline bundle bodies: store with replace, read all of them, only the
 * active ones or one by id, and clear the table.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;

import java.util.List;

@Dao
public interface AvatarOfflineBundleBodyDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final AvatarOfflineBundleBody avatarOfflineBundleBody);

    @Query("" +
            "SELECT * " +
            "FROM avatar_offline_bundle_bodies " +
            "")
    public List<AvatarOfflineBundleBody> fetchAll();

    /**
     * Filters on active = 1, so rows with any other active value, including NULL, are left out.
     */
    @Query("" +
            "SELECT * " +
            "FROM avatar_offline_bundle_bodies " +
            "WHERE active = 1 " +
            "")
    public List<AvatarOfflineBundleBody> fetchAllActive();

    /**
     * Null when no body has this id.
     */
    @Query("" +
            "SELECT * " +
            "FROM avatar_offline_bundle_bodies " +
            "WHERE id = :id " +
            "")
    public AvatarOfflineBundleBody fetchById(final long id);

    /**
     * Empties the whole table in one statement.
     */
    @Query("" +
            "DELETE FROM avatar_offline_bundle_bodies " +
            "")
    public void deleteAll();

}
