/*
 * Reads, replaces and resets the single api_endpoints record through Room.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;

@Dao
public interface ApiEndpointsDao {

    /**
     * There is no ORDER BY, so if several rows exist, which one comes back is not fixed. Returns
     * null on an empty table.
     */
    @Query("" +
            "SELECT * " +
            "FROM api_endpoints " +
            "LIMIT 1 " +
            "")
    public ApiEndpoints fetch();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final ApiEndpoints apiEndpoints);

    /**
     * There is no WHERE clause, so every row gets updated_at 0.
     */
    @Query("" +
            "UPDATE api_endpoints " +
            "SET updated_at = 0 " +
            "")
    public void resetUpdatedAt();

}
