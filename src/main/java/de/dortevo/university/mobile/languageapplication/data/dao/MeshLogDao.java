/*
 * Room access to the mesh_log table, with single and list replacing inserts and a full listing.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshLog;

import java.util.List;

@Dao
public interface MeshLogDao {

    /**
     * Each element follows the same REPLACE rule as store.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void storeAll(final List<MeshLog> meshLogs);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final MeshLog meshLog);

    /**
     * Returns every row with no filter or order.
     */
    @Query("" +
            "SELECT * " +
            "FROM mesh_log " +
            "")
    public List<MeshLog> fetchAll();

}
