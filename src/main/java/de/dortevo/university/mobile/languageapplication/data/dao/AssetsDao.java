/*
 * Room access to the assets table by id or by type, with plain store, update and delete plus a
 * bulk reset of the update stamp.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.Asset;

import java.util.List;

@Dao
public interface AssetsDao {

    /**
     * Returns null when no asset has this id.
     */
    @Query("" +
            "SELECT * " +
            "FROM assets " +
            "WHERE id = :id " +
            "")
    public Asset fetchById(final long id);

    @Query("" +
            "SELECT * " +
            "FROM assets " +
            "WHERE type = :type " +
            "")
    public List<Asset> fetchByType(final String type);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final Asset asset);

    @Update
    public void update(final Asset asset);

    @Delete
    public void delete(final Asset asset);

    /**
     * There is no WHERE clause, so every asset gets updated_at set to 0.
     */
    @Query("" +
            "UPDATE assets " +
            "SET updated_at = 0 " +
            "")
    public void resetUpdatedAt();

}
