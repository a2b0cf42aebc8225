package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.SpotClientConfiguration;

import java.util.List;

/**
 * In this table connected 1 marks the connected configuration and 0 marks a disconnected one.
 */
@Dao
public interface SpotClientConfigurationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void store(SpotClientConfiguration spotClientConfiguration);

    /**
     * Returns null when nothing is connected and only the first row when several rows carry
     * connected 1.
     */
    @Query("SELECT * FROM " + Tables.SPOT_CLIENT_CONFIGURATION + " WHERE connected = 1")
    SpotClientConfiguration fetchConnected();

    @Query("" +
            "SELECT * " +
            "FROM " + Tables.SPOT_CLIENT_CONFIGURATION + " " +
            "WHERE connected != 1" +
            "")
    List<SpotClientConfiguration> fetchAllNotConnected();

    @Query("" +
            "SELECT * " +
            "FROM " + Tables.SPOT_CLIENT_CONFIGURATION + " " +
            "")
    List<SpotClientConfiguration> fetchAll();

    @Delete
    void delete(SpotClientConfiguration spotClientConfiguration);

    /**
     * The name argument is compared with name, the key of the table. The row is kept and only
     * loses its connected mark.
     */
    @Query("" +
            "UPDATE " + Tables.SPOT_CLIENT_CONFIGURATION + " " +
            "SET connected = 0 WHERE name = :name" +
            "")
    void disconnect(final String name);

    /**
     * Clears the connected mark on every row without deleting any row.
     */
    @Query("" +
            "UPDATE " + Tables.SPOT_CLIENT_CONFIGURATION + " " +
            "SET connected = 0" +
            "")
    void disconnectAll();

}
