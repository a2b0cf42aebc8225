package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;

import java.util.Date;
import java.util.List;

public interface LrsProgressFailedDao {

    public List<LrsProgressFailed> fetchAll();

    public void store(final LrsProgressFailed lrsProgressFailed);

    public void delete(final LrsProgressFailed lrsProgressFailed);

    public void deleteAll();

    public LrsProgressFailed fetchByUserIdAndUpdatedAt(final String userId, final Date date);

    public List<LrsProgressFailed> fetchByUserId(final String userId);

    /**
     * fetchAllBetween takes both bounds; fetchAllAfter and fetchAllBefore each take only one bound
     * on updatedAt.
     */
    public List<LrsProgressFailed> fetchAllBetween(final Date fromUpdatedAt, final Date toUpdatedAt);

    public List<LrsProgressFailed> fetchAllAfter(final Date fromUpdatedAt);

    public List<LrsProgressFailed> fetchAllBefore(final Date toUpdatedAt);

}
