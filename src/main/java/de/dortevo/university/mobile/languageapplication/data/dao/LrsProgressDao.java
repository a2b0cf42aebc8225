/*
 * Room access to lrs_progress rows: listed in user and time order, fetched by user or by user and
 * exact update stamp, with a replacing store, delete and full clear.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;

import java.util.Date;
import java.util.List;

@Dao
public interface LrsProgressDao {

    /**
     * Sorting by user_id and then updated_at keeps each user's rows together, oldest first within
     * a user.
     */
    @Query("" +
            "SELECT * " +
            "FROM lrs_progress " +
            "ORDER BY user_id ASC, updated_at ASC " +
            "")
    public List<LrsProgress> fetchAll();

    /**
     * Returns the row id of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public long store(final LrsProgress lrsProgress);

    @Delete
    public void delete(final LrsProgress lrsProgress);

    @Query("" +
            "DELETE FROM lrs_progress " +
            "")
    public void deleteAll();

    /**
     * Matches updated_at by equality, so the Date must equal the stored stamp exactly.
     */
    @Query("" +
            "SELECT * " +
            "FROM lrs_progress " +
            "WHERE user_id = :userId AND updated_at = :updatedAt " +
            "LIMIT 1 " +
            "")
    public LrsProgress fetchByUserIdAndUpdatedAt(final String userId, final Date updatedAt);

    @Query("" +
            "SELECT * " +
            "FROM lrs_progress " +
            "WHERE user_id = :userId " +
            "ORDER BY updated_at ASC " +
            "")
    public List<LrsProgress> fetchByUserId(final String userId);

}
