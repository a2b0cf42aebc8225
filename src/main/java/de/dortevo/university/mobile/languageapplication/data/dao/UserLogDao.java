/*
 * Records user events in user_logs and reads them by user, or by user and event name as a single
 * row or as a list; deleteByUserIdAndEvent removes all rows of one event for a user.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;

import java.util.List;

@Dao
public interface UserLogDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long store(final UserLog userLog);

    /**
     * Same filter as fetchByUserAndEvent, but Room returns only the first matching row, or null
     * when there is none.
     */
    @Query("" +
            "SELECT * " +
            "FROM user_logs " +
            "WHERE user_id = :userId AND event = :event" +
            "")
    UserLog fetchOnlyByUserAndEvent(final String userId, final String event);

    /**
     * Returns every row with this event, so repeated events come back as separate entries.
     */
    @Query("" +
            "SELECT * " +
            "FROM user_logs " +
            "WHERE user_id = :userId AND event = :event" +
            "")
    List<UserLog> fetchByUserAndEvent(final String userId, final String event);

    @Query("" +
            "SELECT * " +
            "FROM user_logs " +
            "WHERE user_id = :userId" +
            "")
    List<UserLog> fetchByUser(final String userId);

    /**
     * Deletes all matching rows, not just one.
     */
    @Query("DELETE FROM user_logs WHERE user_id = :userId AND event = :event")
    void deleteByUserIdAndEvent(final String userId, final String event);

}
