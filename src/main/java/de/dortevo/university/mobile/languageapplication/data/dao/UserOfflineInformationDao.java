package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;

import java.util.List;

@Dao
public interface UserOfflineInformationDao {

    /**
     * A row with the same key is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void store(final UserOfflineInformation userOfflineInformation);

    /**
     * Room inserts the whole list in one transaction.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void storeAll(final List<UserOfflineInformation> userOfflineInformations);

    @Query("" +
            "SELECT * " +
            "FROM user_offline_information " +
            "")
    List<UserOfflineInformation> fetchAll();

    /**
     * Only these four columns are read, so any other field of the returned objects is not filled
     * from the row.
     */
    @Query("" +
            "SELECT user_id, chapter_id, chapter_title, score " +
            "FROM user_offline_information " +
            "WHERE user_id IN (:userIds) " +
            "")
    List<UserOfflineInformation> fetchByUserIds(final List<String> userIds);

    /**
     * Same four columns. Returns only the first row when the user has several, and null when none.
     */
    @Query("" +
            "SELECT chapter_id, chapter_title, user_id, score " +
            "FROM user_offline_information " +
            "WHERE user_id = :userId " +
            "")
    UserOfflineInformation fetchByUserId(final String userId);

    /**
     * Empties the table for all users.
     */
    @Query("" +
            "DELETE FROM user_offline_information")
    void deleteAll();

}
