/*
 * Stores offline authentication records with replace-on-conflict and finds them either by user id
 * or by authentication key.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;

@Dao
public interface UserOfflineAuthenticationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void store(final UserOfflineAuthentication userOfflineAuthentication);

    /**
     * Returns null when no record exists for the user.
     */
    @Query("" +
            "SELECT * " +
            "FROM user_offline_authentication " +
            "WHERE user_id = :userId" +
            "")
    UserOfflineAuthentication fetchByUser(final String userId);

    /**
     * Matches the key exactly; null means no stored user has that key.
     */
    @Query("" +
            "SELECT * " +
            "FROM user_offline_authentication " +
            "WHERE authentication_key = :authenticationKey" +
            "")
    UserOfflineAuthentication fetchByAuthenticationKey(final String authenticationKey);

}
