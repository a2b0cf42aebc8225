/*
 * Manages a user's avatar body rows in user_avatar_bodies. Rows can be looked up by user together
 * with a body id or a representation id, listed per user, and deleted singly or for a whole user.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarBody;

import java.util.List;

@Dao
public interface UserAvatarBodyDao {

    /**
     * REPLACE deletes any row that conflicts on key or unique constraint before inserting; the
     * returned long is the SQLite row id of the new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long store(final UserAvatarBody userAvatarBody);

    /**
     * Returns null when the user has no row for this body.
     */
    @Query("" +
            "SELECT * " +
            "FROM user_avatar_bodies " +
            "WHERE user_id = :userId AND body_id = :bodyId" +
            "")
    UserAvatarBody fetchByUserIdAndBodyId(
            final String userId,
            final long bodyId);

    /**
     * Looks up by representation id instead of body id; Room returns the first match if several
     * rows share it.
     */
    @Query("" +
            "SELECT * " +
            "FROM user_avatar_bodies " +
            "WHERE user_id = :userId AND representation_id = :representationId" +
            "")
    UserAvatarBody fetchByUserIdAndRepresentationId(
            final String userId,
            final long representationId);

    @Query("" +
            "DELETE FROM user_avatar_bodies " +
            "WHERE user_id = :userId AND body_id = :bodyId" +
            "")
    void deleteByUserIdAndBodyId(final String userId, final long bodyId);

    /**
     * Removes every body row of the user, for example before a full reload.
     */
    @Query("" +
            "DELETE FROM user_avatar_bodies " +
            "WHERE user_id = :userId" +
            "")
    void deleteByUserId(final String userId);

    @Query("" +
            "SELECT * " +
            "FROM user_avatar_bodies " +
            "WHERE user_id = :userId" +
            "")
    List<UserAvatarBody> fetchAllByUserId(final String userId);

}
