/*
 * Room access to scores per user and content unit, plus a read of the score_logs table for a user.
 * Lookups and deletes take either one content unit id or a list that Room expands into an IN
 * clause. storeSafe and storeAllSafe wrap the replacing inserts and discard any exception those
 * inserts throw.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;

import java.util.List;

@Dao
public abstract class ScoreDao {

    /**
     * Returns count of score entries.
     *
     * @return int (count)
     */
    @Query("" +
            "SELECT COUNT(id) " +
            "FROM scores " +
            "")
    public abstract int fetchCount();

    @Query("" +
            "SELECT * " +
            "FROM scores " +
            "")
    public abstract List<Score> fetchAll();

    @Query("" +
            "SELECT * " +
            "FROM scores " +
            "WHERE id = :id " +
            "")
    public abstract Score fetchById(final long id);

    /**
     * Returns one score for the user and content unit pair, or null. LIMIT 1 picks one if several
     * exist.
     */
    @Query("" +
            "SELECT * " +
            "FROM scores " +
            "WHERE user_id = :userId AND content_unit_id = :contentUnitId " +
            "LIMIT 1 " +
            "")
    public abstract Score fetchByUserIdAndContentUnitId(final String userId, final long contentUnitId);

    /**
     * Returns the user's rows whose content_unit_id is in ids; an id with no score simply adds
     * nothing.
     */
    @Query("" +
            "SELECT * " +
            "FROM scores " +
            "WHERE user_id = :userId AND content_unit_id IN (:ids) " +
            "")
    public abstract List<Score> fetchByUserIdAndContentUnitIds(final String userId, final List<Long> ids);

    @Query("" +
            "SELECT * " +
            "FROM scores " +
            "WHERE user_id = :userId " +
            "")
    public abstract List<Score> fetchAllScoresByUserId(final String userId);

    /**
     * Reads score_logs rather than scores and returns ScoreLog entities.
     */
    @Query("" +
            "SELECT * " +
            "FROM score_logs " +
            "WHERE user_id = :userId " +
            "")
    public abstract List<ScoreLog> fetchAllScoreLogsByUserId(final String userId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void store(final Score score);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void storeAll(final List<Score> scores);

    @Update
    public abstract void update(final Score score);

    @Delete
    public abstract void delete(final Score score);

    /**
     * Deletes the user's scores for every listed content unit in one statement.
     */
    @Query("" +
            "DELETE FROM scores " +
            "WHERE user_id = :user AND content_unit_id IN (:contentUnitIds) " +
            "")
    public abstract void deleteByUserIdAndContentUnitIds(final String user, final List<Long> contentUnitIds);

    @Query("" +
            "DELETE FROM scores " +
            "WHERE user_id = :user AND content_unit_id = :contentUnitId " +
            "")
    public abstract void deleteByUserIdAndContentUnitId(final String user, final long contentUnitId);

    /**
     * Any exception from store is caught and dropped, so the caller gets no sign of whether the
     * row was written.
     */
    public void storeSafe(final Score score) {
        try {
            store(score);
        } catch (final Exception e) {
        }
    }

    /**
     * The list version of storeSafe: if storeAll throws, the exception is dropped and the method
     * returns normally.
     */
    public void storeAllSafe(final List<Score> scores) {
        try {
            storeAll(scores);
        } catch (final Exception e) {
        }
    }

}
