/*
 * Room access to stored activity feedback: fetchAll reads every row with no filter or order,
 * saveFeedback writes rows and deleteFeedback removes the given ones.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.ActivityFeedback;

import java.util.List;

/**
 * Feedback on activities, kept until it has been sent.
 */
@Dao
public interface ActivityFeedbackDao {

    @Query("" +
            "SELECT * " +
            "FROM activity_user_feedback" +
            "")
    List<ActivityFeedback> fetchAll();

    /**
     * REPLACE makes saving a row whose primary key already exists overwrite that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveFeedback(final ActivityFeedback... feedback);

    /**
     * Rows are matched by primary key; list items with no matching row change nothing.
     */
    @Delete
    void deleteFeedback(final List<ActivityFeedback> feedback);

}
