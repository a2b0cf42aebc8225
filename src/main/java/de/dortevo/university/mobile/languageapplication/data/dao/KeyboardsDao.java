/*
 * Room access to keyboards: read all or one per language, single and list replacing inserts, bulk
 * or per-language deletes, and a bulk reset of the update stamp.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;

import java.util.List;

@Dao
public interface KeyboardsDao {

    @Query("" +
            "SELECT * " +
            "FROM keyboards " +
            "")
    public List<Keyboard> fetchAll();

    /**
     * LIMIT 1 keeps one keyboard for the language even if more exist. Returns null if there is
     * none.
     */
    @Query("" +
            "SELECT * " +
            "FROM keyboards " +
            "WHERE language = :language " +
            "LIMIT 1 " +
            "")
    public Keyboard fetchByLanguage(final String language);

    @Query("" +
            "DELETE FROM keyboards " +
            "")
    public void deleteAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final Keyboard keyboard);

    @Query("" +
            "UPDATE keyboards " +
            "SET updated_at = 0 " +
            "")
    public void resetUpdatedAt();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void storeAll(final List<Keyboard> keyboards);

    /**
     * Removes every keyboard of the language, while deleteAll clears the table.
     */
    @Query("" +
            "DELETE FROM keyboards " +
            "WHERE language = :language " +
            "")
    public void deleteByLanguage(final String language);

}
