package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.User;

import java.util.List;

/**
 * Dao object that allows access to the database
 * for fetching and storing user objects.
 *
 * @see User
 */
@Dao
public abstract class UserDao {

    /**
     * Keeps provided user.
     * If it already exists, this calls an update.
     * If it does not exist, yet, it will create a new user.
     *
     * @param user User to be kept
     */
    @Transaction
    public void keep(
            final User user) {
        // Select operation by database existence
        final User existing = fetchByUserId(user.userId);
        // The lookup goes by user_id, while update and replace go by the entity's primary key.
        // Check and write run in one transaction (@Transaction). A null user fails on user.userId
        // before any query runs.
        if (existing == null) {
            // Reached only when no row carries this user_id. store replaces on conflict, so a row
            // with the same primary key written since the check is overwritten instead of causing
            // an error.
            store(user);
        } else {
            // @Update changes the row whose primary key matches the entity's. If that row vanished
            // after the check, nothing is written and no error is raised.
            update(user);
        }
    }

    /**
     * Stores the provided user.
     *
     * @param user User to be stored
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void store(
            final User user);

    /**
     * Updates the provided user.
     *
     * @param user User to be updated
     */
    @Update
    public abstract void update(
            final User user);

    /**
     * Deactivates all users except for the provided user ID.
     *
     * @param userId User ID which should not be deactivated
     */
    @Query("" +
            "UPDATE users " +
            "SET active = 0 " +
            "WHERE user_id != :userId")
    public abstract void deactivateExcept(
            final String userId);

    /**
     * Fetches a list of all users.
     *
     * @return All fetched users
     */
    @Query("" +
            "SELECT * " +
            "FROM users " +
            "")
    public abstract List<User> fetchAll();

    /**
     * Fetches user by the provided user ID.
     *
     * @param userId ID of the user which should be fetched
     * @return Fetched user
     */
    @Query("" +
            "SELECT * " +
            "FROM users " +
            "WHERE user_id = :userId " +
            "")
    public abstract User fetch(final String userId);

    /**
     * Fetches user by the provided user ID.
     *
     * @param id ID of the user which should be fetched
     * @return Fetched user
     */
    @Query("" +
            "SELECT * " +
            "FROM users " +
            "WHERE user_id = :id " +
            "")
    public abstract User fetchByUserId(final String id);

    /**
     * Fetches the current active user.
     *
     * @return Fetched user
     */
    @Query("" +
            "SELECT * " +
            "FROM users " +
            "WHERE active = 1 " +
            "")
    public abstract User fetchActive();

    /**
     * Fetches user by the provided username.
     *
     * @param username Username of the user to be fetched
     * @return Fetched user
     */
    @Query("" +
            "SELECT * " +
            "FROM users " +
            "WHERE username = :username")
    public abstract User fetchByUsername(final String username);

    /**
     * Fetches user by the provided access token.
     *
     * @param accessToken Access token of the user to be fetched
     * @return Fetched user
     */
    @Query("" +
            "SELECT * " +
            "FROM users " +
            "WHERE access_token = :accessToken" +
            "")
    public abstract User fetchByAccessToken(
            final String accessToken);

    /**
     * Fetches user by the provided user ID and access token.
     *
     * @param userId User ID of the user to be fetched
     * @param accessToken Access token of the user to be fetched
     * @return Fetched user
     */
    @Query("" +
            "SELECT * " +
            "FROM users " +
            "WHERE user_id = :userId AND access_token = :accessToken" +
            "")
    public abstract User fetchByUserIdAndAccessToken(
            final String userId,
            final String accessToken);

    /**
     * Fetches the total number of users in the database.
     *
     * @return Total user count
     */
    @Query("" +
            "SELECT COUNT(*) " +
            "FROM users" +
            "")
    public abstract int fetchCount();

    /**
     * Fetches the total number of users in the database
     * that are signed up.
     *
     * @return Total signed up user count
     */
    @Query("" +
            "SELECT COUNT(*) " +
            "FROM users " +
            "WHERE user_type = 'SIGNED_UP'" +
            "")
    public abstract int fetchSignedUpCount();

    /**
     * Fetches the total number of anonymous users in the database.
     *
     * @return Total anonymous user count
     */
    @Query("" +
            "SELECT COUNT(*) " +
            "FROM users " +
            "WHERE user_type = 'ANONYMOUS'" +
            "")
    public abstract int fetchAnonymousCount();

    /**
     * Removes all anonymous inactive users.
     */
    @Query("" +
            "DELETE FROM users " +
            "WHERE active = 0 " +
            "AND user_type = 'ANONYMOUS' " +
            "")
    public abstract void deleteAllAnonymousInactive();

    /**
     * Fetches users with the provided user IDs.
     *
     * @return Fetched users
     */
    @Query("" +
            "SELECT * " +
            "FROM users " +
            "WHERE user_id IN (:userIds) " +
            "")
    public abstract List<User> fetchAllByIds(final String[] userIds);

    /**
     * Deletes a user.
     *
     * @param user User to be deleted
     */
    @Delete
    public abstract void delete(
            final User user);

}
