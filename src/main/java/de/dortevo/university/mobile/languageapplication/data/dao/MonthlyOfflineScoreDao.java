package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;

import java.util.List;

public interface MonthlyOfflineScoreDao {

    public List<MonthlyOfflineScore> fetchAll();

    public int fetchCount();

    public void store(final MonthlyOfflineScore monthlyOfflineScore);

    public void storeAll(final List<MonthlyOfflineScore> monthlyOfflineScores);

    public void update(final MonthlyOfflineScore monthlyOfflineScore);

    public void delete(final MonthlyOfflineScore monthlyOfflineScore);

    /**
     * Looks up a single score by course name, user id, year and month together.
     */
    public MonthlyOfflineScore fetchForUserId(final String courseName, final String userId, final int year, final int month);

    public List<MonthlyOfflineScore> fetchFirstNByLanguageYearMonth(final String courseName, final int year, final int month, final int limit);

    /**
     * Same filter as fetchFirstNByLanguageYearMonth, skipping the listed user ids. Note that
     * exceptUserIds sits between courseName and year, unlike the other queries.
     */
    public List<MonthlyOfflineScore> fetchFirstNByLanguageYearMonthExceptUserIds(final String courseName, final List<String> exceptUserIds, final int year, final int month, final int limit);

    public List<MonthlyOfflineScore> fetchAllByLanguageYearMonth(final String courseName, final int year, final int month);

    /**
     * fetchNLower and fetchNHigher take a reference sumOfScore plus a limit that caps how many
     * rows come back.
     */
    public List<MonthlyOfflineScore> fetchNLower(final String courseName, final int year, final int month, final int sumOfScore, final int limit);

    public List<MonthlyOfflineScore> fetchNHigher(final String courseName, final int year, final int month, final int sumOfScore, final int limit);

}
