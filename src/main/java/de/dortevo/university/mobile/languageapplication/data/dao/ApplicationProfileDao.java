/*
 * Room access to application_profiles, queried by the operation column: profiles can be listed,
 * singled out or bulk-deleted per operation, and stored, updated or deleted as entities.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.ApplicationProfile;

import java.util.List;

@Dao
public interface ApplicationProfileDao {

    /**
     * REPLACE removes a row that clashes on a unique key before inserting, and the returned long
     * is the row id of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public long store(final ApplicationProfile profile);

    @Delete
    public void delete(final ApplicationProfile profile);

    @Update
    public void update(final ApplicationProfile profile);

    @Query("" +
            "SELECT * " +
            "FROM application_profiles " +
            "WHERE operation = :operation " +
            "")
    public List<ApplicationProfile> fetchByOperation(final String operation);

    /**
     * Takes one row of possibly several that share the operation, or null if none has it.
     */
    @Query("" +
            "SELECT * " +
            "FROM application_profiles " +
            "WHERE operation = :operation " +
            "LIMIT 1 " +
            "")
    public ApplicationProfile fetchOnlyByOperation(final String operation);

    @Query("" +
            "SELECT * " +
            "FROM application_profiles " +
            "")
    public List<ApplicationProfile> fetchAll();

    /**
     * Removes every profile with this operation, not just one.
     */
    @Query("" +
            "DELETE FROM application_profiles " +
            "WHERE operation = :operation " +
            "")
    public void deleteByOperation(final String operation);

}
