package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.LatestUserChapter;

public interface LatestUserChapterDao {

    /**
     * Needs both a long id and a user id string to find an entry.
     */
    public LatestUserChapter fetchBySubjectAndUser(final long id, final String userId);

    public void store(final LatestUserChapter latestUserChapter);

}
