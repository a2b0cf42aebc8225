/*
 * Room access to monthly offline scores filtered by course name, year and month. The ranking
 * queries return the top N for a month, the top N without given users, and the N scores just below
 * or just above a given score. Each of them groups by user_id, so a user appears at most once per
 * result.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;

import java.util.List;

@Dao
public interface MonthlyOfflineScoreDao {

    @Query("" +
            "SELECT * " +
            "FROM monthly_offline_score " +
            "")
    public List<MonthlyOfflineScore> fetchAll();

    /**
     * COUNT(user_id) skips rows whose user_id is NULL.
     */
    @Query("" +
            "SELECT COUNT(user_id) " +
            "FROM monthly_offline_score " +
            "")
    public int fetchCount();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final MonthlyOfflineScore monthlyOfflineScore);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void storeAll(final List<MonthlyOfflineScore> monthlyOfflineScores);

    @Update
    public void update(final MonthlyOfflineScore monthlyOfflineScore);

    @Delete
    public void delete(final MonthlyOfflineScore monthlyOfflineScore);

    /**
     * Looks up a single score by user id, course name, year and month together.
     */
    @Query("" +
            "SELECT * " +
            "FROM monthly_offline_score " +
            "WHERE user_id = :userId AND language = :courseName AND year = :year AND month = :month " +
            "LIMIT 1 " +
            "")
    public MonthlyOfflineScore fetchForUserId(final String userId, final String courseName, final int year, final int month);

    /**
     * GROUP BY user_id leaves one row per user. Rows then sort by score, highest first, and only
     * the first limit rows are kept.
     */
    @Query("" +
            "SELECT * " +
            "FROM monthly_offline_score " +
            "WHERE language = :courseName AND year = :year AND month = :month " +
            "GROUP BY user_id " +
            "ORDER BY score DESC " +
            "LIMIT :limit " +
            "")
    public List<MonthlyOfflineScore> fetchFirstNByLanguageYearMonth(final String courseName, final int year, final int month, final int limit);

    /**
     * Same as fetchFirstNByLanguageYearMonth, but leaves out every user id in exceptUserIds; Room
     * expands the list into the IN clause.
     */
    @Query("" +
            "SELECT * " +
            "FROM monthly_offline_score " +
            "WHERE language = :courseName AND user_id NOT IN (:exceptUserIds) AND year = :year AND month = :month " +
            "GROUP BY user_id " +
            "ORDER BY score DESC " +
            "LIMIT :limit " +
            "")
    public List<MonthlyOfflineScore> fetchFirstNByLanguageYearMonthExceptUserIds(final String courseName, final List<String> exceptUserIds, final int year, final int month, final int limit);

    /**
     * No grouping or limit: returns every row of the course month, in no set order.
     */
    @Query("" +
            "SELECT * " +
            "FROM monthly_offline_score " +
            "WHERE language = :courseName AND year = :year AND month = :month " +
            "")
    public List<MonthlyOfflineScore> fetchAllByLanguageYearMonth(final String courseName, final int year, final int month);

    /**
     * Returns scores strictly below sumOfScore, nearest first. With scores 50, 40, 30 and 20, a
     * sumOfScore of 45 and a limit of 2, the result is 40 then 30. A score equal to sumOfScore is
     * excluded.
     */
    @Query("" +
            "SELECT * " +
            "FROM monthly_offline_score " +
            "WHERE language = :courseName AND year = :year AND month = :month AND score < :sumOfScore " +
            "GROUP BY user_id " +
            "ORDER BY score DESC " +
            "LIMIT :limit " +
            "")
    public List<MonthlyOfflineScore> fetchNLower(final String courseName, final int year, final int month, final int sumOfScore, final int limit);

    /**
     * Mirrors fetchNLower with scores strictly above sumOfScore, nearest first. With scores 30,
     * 50, 60 and 70, a sumOfScore of 45 and a limit of 2, the result is 50 then 60.
     */
    @Query("" +
            "SELECT * " +
            "FROM monthly_offline_score " +
            "WHERE language = :courseName AND year = :year AND month = :month AND score > :sumOfScore " +
            "GROUP BY user_id " +
            "ORDER BY score ASC " +
            "LIMIT :limit " +
            "")
    public List<MonthlyOfflineScore> fetchNHigher(final String courseName, final int year, final int month, final int sumOfScore, final int limit);

}
