/*
 * Room access to the membership rows that link users to creation batches. It covers counts overall
 * and per batch, lookups of one member, of all members or of their user ids per batch, and of a
 * user's batch id, plus store, update and delete.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser;

import java.util.List;

@Dao
public interface CreationBatchUserDao {

    @Query("" +
            "SELECT COUNT(id) " +
            "FROM creation_batch_users " +
            "")
    public int fetchCount();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public long store(final CreationBatchUser creationBatchUser);

    @Update
    public void update(final CreationBatchUser creationBatchUser);

    @Delete
    public void delete(final CreationBatchUser creationBatchUser);

    /**
     * Counts non-null ids among the members of one batch; the result is 0 when the batch has none.
     */
    @Query("" +
            "SELECT COUNT(id) " +
            "FROM creation_batch_users " +
            "WHERE creation_batch_id = :creationBatchId " +
            "")
    public int fetchCountByCreationBatchId(final long creationBatchId);

    /**
     * Null when the user is not a member of that batch.
     */
    @Query("" +
            "SELECT * " +
            "FROM creation_batch_users " +
            "WHERE creation_batch_id = :creationBatchId AND user_id = :userId " +
            "LIMIT 1 " +
            "")
    public CreationBatchUser fetchByCreationBatchIdAndUserId(final long creationBatchId, final String userId);

    @Query("" +
            "SELECT * " +
            "FROM creation_batch_users " +
            "WHERE creation_batch_id = :creationBatchId " +
            "")
    public List<CreationBatchUser> fetchByCreationBatchId(final long creationBatchId);

    /**
     * Returns only the user_id column for each member row of the batch.
     */
    @Query("" +
            "SELECT user_id " +
            "FROM creation_batch_users " +
            "WHERE creation_batch_id = :creationBatchId " +
            "")
    public List<String> fetchUserIdByCreationBatchId(final long creationBatchId);

    /**
     * LIMIT 1 with no ORDER BY means a user in several batches gets one of them, not a fixed one.
     * The primitive long result cannot be null.
     */
    @Query("" +
            "SELECT creation_batch_id " +
            "FROM creation_batch_users " +
            "WHERE user_id = :userId " +
            "LIMIT 1 " +
            "")
    public long fetchCreationBatchIdByUserId(final String userId);

}
