/*
 * Room access to the avatar offline bundle table, used as a single record: replacing store, read
 * of one row and full clear.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;

@Dao
public interface AvatarOfflineBundleDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final AvatarOfflineBundle avatarOfflineBundle);

    /**
     * There is no ORDER BY, so with several rows the one returned is not fixed. Returns null when
     * the table is empty.
     */
    @Query("" +
            "SELECT * " +
            "FROM avatar_offline_bundles " +
            "LIMIT 1 " +
            "")
    public AvatarOfflineBundle fetch();

    @Query("" +
            "DELETE FROM avatar_offline_bundles " +
            "")
    public void deleteAll();

}
