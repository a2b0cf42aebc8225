/*
 * Stores and reads per-user score log rows through Room, with SQL queries that filter by user, by
 * half-open date range, and by language through the content_units, chapters and subjects chain.
 * The @Transaction helper methods run one of these queries and keep, for each contentUnitId, the
 * row with the highest value. They then copy the survivors out of a HashMap and sort them with
 * Dates.compare on updatedAt, because the map itself gives no order. The date helper only passes
 * on what its query returns.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.tools.Dates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Room access to score_logs rows. The helper methods below reduce the raw rows to one row per
 * content unit before returning them.
 */
@Dao
public abstract class ScoreLogDao {

    /**
     * With IGNORE, an insert that collides with an existing key or unique constraint is skipped
     * without an exception, so the row stored first stays unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract void store(final ScoreLog scoreLog);

    /**
     * Runs the insert inside a transaction and catches every exception from it, so callers cannot
     * tell from this call whether a row was written.
     */
    @Transaction
    public void storeSafe(final ScoreLog scoreLog) {
        try {
            store(scoreLog);
        } catch (final Exception e) {
            // Failures are ignored on purpose
        }
    }

    /**
     * Has no ORDER BY, so rows come back in whatever order SQLite reads them, unlike
     * fetchAllScoreLogsByUserId.
     */
    @Query("" +
            "SELECT * " +
            "FROM score_logs " +
            "WHERE user_id = :userId " +
            "")
    public abstract List<ScoreLog> fetchAllByUserId(final String userId);

    /**
     * The language test in WHERE runs on the last LEFT JOIN, so logs whose unit, chapter or
     * subject is missing have a NULL language and are dropped. The range is half-open: with from
     * at midnight of one day and to at midnight of the next, a row stamped exactly at the second
     * midnight is left out.
     */
    @Query("" +
            "SELECT score_logs.* " +
            "FROM score_logs " +
            "LEFT JOIN content_units ON content_units.id = score_logs.content_unit_id " +
            "LEFT JOIN chapters ON chapters.id = content_units.chapter_id " +
            "LEFT JOIN subjects ON subjects.id = chapters.subject_id " +
            "WHERE " +
                "score_logs.user_id = :userId " +
                "AND subjects.language = :language " +
                "AND score_logs.updated_at >= :from " +
                "AND score_logs.updated_at < :to " +
            "")
    public abstract List<ScoreLog> fetchAllByUserIdLanguageAndDate(
            final String userId,
            final String language,
            final Date from,
            final Date to);

    /**
     * NULL languages are excluded and the rest are returned once each in ascending order; a user
     * with no log linked to a subject gets an empty list.
     */
    @Query("" +
           "SELECT DISTINCT subjects.language " +
           "FROM score_logs " +
           "LEFT JOIN content_units ON content_units.id = score_logs.content_unit_id " +
           "LEFT JOIN chapters ON chapters.id = content_units.chapter_id " +
           "LEFT JOIN subjects ON subjects.id = chapters.subject_id " +
           "WHERE " +
                "score_logs.user_id = :userId " +
                "AND subjects.language IS NOT NULL " +
           "ORDER BY subjects.language ASC " +
           "")
    public abstract List<String> fetchDistinctLanguages(final String userId);

    /**
     * The ascending updated_at order matters to fetchAllUniqueScoresByUserId, where the earliest
     * of several rows with the same top value is the one kept.
     */
    @Query("" +
            "SELECT * " +
            "FROM score_logs " +
            "WHERE user_id = :userId " +
            "ORDER BY updated_at ASC " +
            "")
    public abstract List<ScoreLog> fetchAllScoreLogsByUserId(final String userId);

    /**
     * Same ordering as the overload above, limited to updated_at in [from, to).
     */
    @Query("" +
            "SELECT * " +
            "FROM score_logs " +
            "WHERE " +
                "user_id = :userId " +
                "AND updated_at >= :from " +
                "AND updated_at < :to " +
            "ORDER BY updated_at ASC " +
            "")
    public abstract List<ScoreLog> fetchAllScoreLogsByUserId(final String userId, final Date from, final Date to);

    /**
     * The day key treats updated_at as epoch milliseconds (divided by 1000) and formats it in UTC,
     * since 'unixepoch' is used without 'localtime'. Each UTC day with logs yields one timestamp,
     * for example one Date for two logs at 09:00 and 18:00 on the same day. Which of that day's
     * timestamps is returned is left to SQLite.
     */
    @Query("" +
            "SELECT DISTINCT updated_at " +
            "FROM score_logs " +
            "WHERE " +
                "user_id = :userId " +
                "AND updated_at >= :from " +
                "AND updated_at < :to " +
            "GROUP BY STRFTIME('%Y-%m-%d', updated_at / 1000, 'unixepoch') " +
            "")
    public abstract List<Date> fetchAllScoreLogDatesByUserId(
            final String userId,
            final Date from,
            final Date to);

    /**
     * Reads every log of the user in ascending time order, keeps the highest value per content
     * unit, and returns one row per unit.
     */
    @Transaction
    public List<ScoreLog> fetchAllUniqueScoresByUserId(
            final String userId) {
        // Prepare by fetching score logs
        final List<ScoreLog> scoreLogs = fetchAllScoreLogsByUserId(userId);

        // Select uniquely
        final Map<Long, ScoreLog> uniqueScoreLogMap = new HashMap<>();
        for (final ScoreLog scoreLog : scoreLogs) {
            // Keep only the highest value per content unit
            if (uniqueScoreLogMap.containsKey(scoreLog.contentUnitId)) {
                // Double.compare(stored, current) >= 0 keeps the stored row on ties. Example: unit
                // 7 with values 0.5, 0.8, 0.8 in time order ends with the first 0.8 row.
                if (Double.compare(uniqueScoreLogMap.get(scoreLog.contentUnitId).value, scoreLog.value) >= 0) {
                    continue;
                }
            }

            // Store
            uniqueScoreLogMap.put(scoreLog.contentUnitId, scoreLog);
        }

        // Finalize
        final Comparator<ScoreLog> comparator = new Comparator<ScoreLog>() {
            @Override
            public int compare(final ScoreLog o1, final ScoreLog o2) {
                return Dates.compare(o1.updatedAt, o2.updatedAt);
            }
        };
        // HashMap values have no useful order, so the sort below alone sets the output order;
        // Collections.sort is stable, so rows with equal updatedAt keep the map order.
        final List<ScoreLog> sorted = new ArrayList<>(uniqueScoreLogMap.values());
        Collections.sort(sorted, comparator);

        // Return
        return sorted;
    }

    /**
     * Like fetchAllUniqueScoresByUserId, but only rows in [from, to) compete, so a unit's best
     * score outside the range is ignored.
     */
    @Transaction
    public List<ScoreLog> fetchAllUniqueScoresByUserIdAndDates(
            final String userId,
            final Date from,
            final Date to) {
        // Prepare by fetching score logs
        final List<ScoreLog> scoreLogs = fetchAllScoreLogsByUserId(userId, from, to);

        // Select uniquely
        final Map<Long, ScoreLog> uniqueScoreLogMap = new HashMap<>();
        for (final ScoreLog scoreLog : scoreLogs) {
            // Keep only the highest value per content unit
            if (uniqueScoreLogMap.containsKey(scoreLog.contentUnitId)) {
                if (Double.compare(uniqueScoreLogMap.get(scoreLog.contentUnitId).value, scoreLog.value) >= 0) {
                    continue;
                }
            }

            // Store
            uniqueScoreLogMap.put(scoreLog.contentUnitId, scoreLog);
        }

        // Finalize
        final Comparator<ScoreLog> comparator = new Comparator<ScoreLog>() {
            @Override
            public int compare(final ScoreLog o1, final ScoreLog o2) {
                return Dates.compare(o1.updatedAt, o2.updatedAt);
            }
        };
        final List<ScoreLog> sorted = new ArrayList<>(uniqueScoreLogMap.values());
        Collections.sort(sorted, comparator);

        // Return
        return sorted;
    }

    /**
     * Returns the per-day list from fetchAllScoreLogDatesByUserId unchanged, with no further
     * filtering in Java.
     */
    @Transaction
    public List<Date> fetchAllUniqueScoreDatesByUserIdAndDates(
            final String userId,
            final Date from,
            final Date to) {
        // Prepare by fetching score log dates
        final List<Date> dates = fetchAllScoreLogDatesByUserId(userId, from, to);

        // Finalize
        return dates;
    }

    /**
     * The underlying query has no ORDER BY, so when two rows of a unit share the top value, the
     * kept row depends on the order in which SQLite returns them.
     */
    @Transaction
    public List<ScoreLog> fetchAllUniqueScoresByUserIdLanguageAndDates(
            final String userId,
            final String language,
            final Date from,
            final Date to) {
        // Prepare by fetching score logs
        final List<ScoreLog> scoreLogs = fetchAllByUserIdLanguageAndDate(userId, language, from, to);

        // Select uniquely
        final Map<Long, ScoreLog> uniqueScoreLogMap = new HashMap<>();
        for (final ScoreLog scoreLog : scoreLogs) {
            // Keep only the highest value per content unit
            if (uniqueScoreLogMap.containsKey(scoreLog.contentUnitId)) {
                if (Double.compare(uniqueScoreLogMap.get(scoreLog.contentUnitId).value, scoreLog.value) >= 0) {
                    continue;
                }
            }

            // Store
            uniqueScoreLogMap.put(scoreLog.contentUnitId, scoreLog);
        }

        // Finalize
        final Comparator<ScoreLog> comparator = new Comparator<ScoreLog>() {
            @Override
            public int compare(final ScoreLog o1, final ScoreLog o2) {
                return Dates.compare(o1.updatedAt, o2.updatedAt);
            }
        };
        final List<ScoreLog> sorted = new ArrayList<>(uniqueScoreLogMap.values());
        Collections.sort(sorted, comparator);

        // Return
        return sorted;
    }

    /**
     * Counts rows of all users, not of a single user.
     */
    @Query("" +
            "SELECT COUNT(*) " +
            "FROM score_logs " +
            "")
    public abstract int fetchCount();

    @Delete
    public abstract void delete(final ScoreLog scoreLog);

    /**
     * Matches value by exact double equality. Room returns null when no row matches and the first
     * row when several match.
     */
    @Query("" +
            "SELECT * " +
            "FROM score_logs " +
            "WHERE " +
                "user_id = :userId " +
                "AND content_unit_id = :contentUnitId " +
                "AND value = :value" +
            "")
    public abstract ScoreLog fetchByUserIdAndContentUnitIdAndValue(
            final String userId,
            final long contentUnitId,
            final double value);

    /**
     * The query yields 1 or 0, which Room maps to true or false; updatedAt must equal the stored
     * value exactly.
     */
    @Query("" +
            "SELECT IIF(COUNT(*) > 0, 1, 0) " +
            "FROM score_logs " +
            "WHERE " +
                "user_id = :userId " +
                "AND content_unit_id = :contentUnitId " +
                "AND updated_at = :updatedAt" +
            "")
    public abstract boolean checkIfAlreadyExists(
            final String userId,
            final long contentUnitId,
            final Date updatedAt);


    /**
     * Same language join as fetchAllByUserIdLanguageAndDate, without a date range or ordering.
     */
    @Query("" +
            "SELECT score_logs.* " +
            "FROM score_logs " +
            "LEFT JOIN content_units ON content_units.id = score_logs.content_unit_id " +
            "LEFT JOIN chapters ON chapters.id = content_units.chapter_id " +
            "LEFT JOIN subjects ON subjects.id = chapters.subject_id " +
            "WHERE score_logs.user_id = :userId AND subjects.language = :language " +
            "")
    public abstract List<ScoreLog> fetchAllByUserIdLanguage(
            final String userId,
            final String language);

}
