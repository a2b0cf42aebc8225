/*
 * Saves a user's preferences with replace-on-conflict and reads them by user id, giving null when
 * none are stored.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;

@Dao
public interface UserPreferencesDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void store(final UserPreferences userPreferences);

    @Query("" +
            "SELECT * " +
            "FROM user_preferences " +
            "WHERE user_id = :userId" +
            "")
    UserPreferences fetchByUser(final String userId);

}
