/*
 * Keeps server configuration rows in Tables.SPOT_SERVER_CONFIGURATION: store replaces a row with a
 * conflicting key, fetch reads at most one row, and delete removes the given entity.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;

@Dao
public interface SpotServerConfigurationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void store(SpotServerConfiguration spotServerConfiguration);

    /**
     * LIMIT 1 without ORDER BY returns any one row when several exist, and null when the table is
     * empty.
     */
    @Query("" +
            "SELECT * " +
            "FROM " + Tables.SPOT_SERVER_CONFIGURATION + " " +
            "LIMIT 1" +
            "")
    SpotServerConfiguration fetch();

    @Delete
    void delete(SpotServerConfiguration spotServerConfiguration);
}
