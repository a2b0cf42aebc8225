/*
 * Room access to mesh settings kept as one record: a read of one row and a replacing store.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;

@Dao
public interface MeshSettingsDao {

    /**
     * Null on an empty table; without ORDER BY, the row picked among several is not fixed.
     */
    @Query("" +
            "SELECT * " +
            "FROM mesh_settings " +
            "LIMIT 1 " +
            "")
    public MeshSettings fetch();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final MeshSettings meshSettings);

}
