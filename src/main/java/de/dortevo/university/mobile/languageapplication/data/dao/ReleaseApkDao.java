/*
 * Room access to release APK records by tag, with a replacing store and a full clear.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseApk;

@Dao
public interface ReleaseApkDao {

    /**
     * LIMIT 1 yields one row for the tag, or null if none matches.
     */
    @Query("" +
            "SELECT * " +
            "FROM release_apks " +
            "WHERE tag = :tag " +
            "LIMIT 1 " +
            "")
    public ReleaseApk fetch(final String tag);

    /**
     * Deletes every row regardless of tag.
     */
    @Query("" +
            "DELETE FROM release_apks " +
            "")
    public void deleteAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final ReleaseApk releaseApk);

}
