package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;

import java.util.Date;
import java.util.List;

public interface LrsProgressDao {

    public List<LrsProgress> fetchAll();

    public long store(final LrsProgress lrsProgress);

    public void delete(final LrsProgress lrsProgress);

    public void deleteAll();

    /**
     * Matches by user id and updatedAt together; fetchByUserId takes the user id alone.
     */
    public LrsProgress fetchByUserIdAndUpdatedAt(final String userId, final Date updatedAt);

    public List<LrsProgress> fetchByUserId(final String userId);

}
