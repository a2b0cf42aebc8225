/*
 * Room access to lrs_progress_failed rows: listed in user and time order, fetched by user or by
 * user and exact update stamp, and filtered by failed_at against one or two bounds. It also offers
 * a replacing store, delete and full clear. Each list query sorts by user_id then updated_at, so
 * each user's rows stay together, oldest first.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;

import java.util.Date;
import java.util.List;

@Dao
public interface LrsProgressFailedDao {

    @Query("" +
            "SELECT * " +
            "FROM lrs_progress_failed " +
            "ORDER BY user_id ASC, updated_at ASC " +
            "")
    public List<LrsProgressFailed> fetchAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final LrsProgressFailed lrsProgressFailed);

    @Delete
    public void delete(final LrsProgressFailed lrsProgressFailed);

    @Query("" +
            "DELETE FROM lrs_progress_failed " +
            "")
    public void deleteAll();

    /**
     * updated_at must equal the given date exactly. Returns null when no row matches.
     */
    @Query("" +
            "SELECT * " +
            "FROM lrs_progress_failed " +
            "WHERE user_id = :userId AND updated_at = :date " +
            "LIMIT 1 " +
            "")
    public LrsProgressFailed fetchByUserIdAndUpdatedAt(final String userId, final Date date);

    @Query("" +
            "SELECT * " +
            "FROM lrs_progress_failed " +
            "WHERE user_id = :userId " +
            "ORDER BY updated_at ASC " +
            "")
    public List<LrsProgressFailed> fetchByUserId(final String userId);

    /**
     * fetchAllBetween takes both bounds; fetchAllAfter and fetchAllBefore each take only one bound
     * on failedAt.
     */
    @Query("" +
            "SELECT * " +
            "FROM lrs_progress_failed " +
            "WHERE failed_at < :before AND failed_at >= :after " +
            "ORDER BY user_id ASC, updated_at ASC " +
            "")
    public List<LrsProgressFailed> fetchAllBetween(final Date before, final Date after);

    /**
     * The lower bound is inclusive: a row whose failed_at equals after is returned.
     */
    @Query("" +
            "SELECT * " +
            "FROM lrs_progress_failed " +
            "WHERE failed_at >= :after " +
            "ORDER BY user_id ASC, updated_at ASC " +
            "")
    public List<LrsProgressFailed> fetchAllAfter(final Date after);

    /**
     * The upper bound is exclusive: a row whose failed_at equals before is left out. So for the
     * same t, fetchAllBefore(t) and fetchAllAfter(t) split the rows with no overlap, and rows with
     * a NULL failed_at match neither.
     */
    @Query("" +
            "SELECT * " +
            "FROM lrs_progress_failed " +
            "WHERE failed_at < :before " +
            "ORDER BY user_id ASC, updated_at ASC " +
            "")
    public List<LrsProgressFailed> fetchAllBefore(final Date before);

}
