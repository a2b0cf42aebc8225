/*
 * Room access to nicknames, queried by user id: replacing store, lookup and delete.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;

@Dao
public interface NicknameDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final Nickname nickname);

    /**
     * Returns one nickname for the user, or null if none is stored.
     */
    @Query("" +
            "SELECT * " +
            "FROM nickname " +
            "WHERE user_id = :userId " +
            "LIMIT 1 " +
            "")
    public Nickname fetch(final String userId);

    /**
     * Deletes by the primary key of the given entity.
     */
    @Delete
    public void delete(final Nickname nickname);

}
