package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;

import java.util.List;

public abstract class ScoreDao {

    /**
     * Returns count of score entries.
     *
     * @return int (count)
     */
    public abstract int fetchCount();

    public abstract List<Score> fetchAll();

    public abstract Score fetchById(final long id);

    public abstract Score fetchByUserIdAndContentUnitId(final String userId, final long contentUnitId);

    public abstract List<Score> fetchByUserIdAndContentUnitIds(final String userId, final List<Long> ids);

    public abstract List<Score> fetchAllScoresByUserId(final String userId);

    public abstract List<ScoreLog> fetchAllScoreLogsByUserId(final String userId);

    public abstract void store(final Score score);

    public abstract void storeAll(final List<Score> scores);

    public abstract void update(final Score score);

    public abstract void delete(final Score score);

    /**
     * Deletes a user's scores for several content units at once; the single-id form follows.
     */
    public abstract void deleteByUserIdAndContentUnitIds(final String user, final List<Long> contentUnitIds);

    public abstract void deleteByUserIdAndContentUnitId(final String user, final long contentUnitId);

    /**
     * Any exception thrown by store is caught and dropped, so the caller gets no signal whether
     * the score was written.
     */
    public void storeSafe(final Score score) {
        try {
            store(score);
        } catch (final Exception e) {
        }
    }

    /**
     * Same as storeSafe for a list: an exception from storeAll is caught and dropped.
     */
    public void storeAllSafe(final List<Score> scores) {
        try {
            storeAll(scores);
        } catch (final Exception e) {
        }
    }

}
