/*
 * Holds per-user offline information in user_offline_information. Rows are written singly or as a
 * list with replace-on-conflict, read all at once, by a list of user ids or by one id, and deleted
 * all together.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;

import java.util.List;

@Dao
public interface UserOfflineInformationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void store(final UserOfflineInformation userOfflineInformation);

    /**
     * Inserts the whole list in one call; an entry that conflicts with an existing row replaces
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void storeAll(final List<UserOfflineInformation> userOfflineInformations);

    @Query("" +
            "SELECT * " +
            "FROM user_offline_information " +
            "")
    List<UserOfflineInformation> fetchAll();

    /**
     * Users whose id is not stored are left out.
     */
    @Query("" +
            "SELECT * " +
            "FROM user_offline_information " +
            "WHERE user_id IN (:userIds) " +
            "")
    List<UserOfflineInformation> fetchByUserIds(final List<String> userIds);

    /**
     * Returns null when no row has this user id.
     */
    @Query("" +
            "SELECT * " +
            "FROM user_offline_information " +
            "WHERE user_id = :userId " +
            "")
    UserOfflineInformation fetchByUserId(final String userId);

    /**
     * Empties the table for every user, not just one.
     */
    @Query("" +
            "DELETE FROM user_offline_information")
    void deleteAll();

}
