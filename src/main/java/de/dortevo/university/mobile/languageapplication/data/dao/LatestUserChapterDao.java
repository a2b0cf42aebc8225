/*
 * Room access to latest_user_chapter rows, read by subject and user and written with a replacing
 * insert.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.LatestUserChapter;

@Dao
public interface LatestUserChapterDao {

    /**
     * The parameter id is compared with subject_id, not with the row's own id. Returns null when
     * no row matches both values.
     */
    @Query("" +
            "SELECT * " +
            "FROM latest_user_chapter " +
            "WHERE subject_id = :id AND user_id = :userId " +
            "LIMIT 1 " +
            "")
    public LatestUserChapter fetchBySubjectAndUser(final long id, final String userId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final LatestUserChapter latestUserChapter);

}
