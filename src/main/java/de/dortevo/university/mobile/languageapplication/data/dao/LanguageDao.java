/*
 * Room access to the languages table: list, lookup by id, single and list replacing inserts,
 * update, delete, full clear and count.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.Language;

import java.util.List;

@Dao
public interface LanguageDao {

    @Query("" +
            "SELECT * " +
            "FROM languages " +
            "")
    public List<Language> fetchAll();

    /**
     * Null when no language has this id.
     */
    @Query("" +
            "SELECT * " +
            "FROM languages " +
            "WHERE id = :id " +
            "")
    public Language fetchById(final long id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final Language language);

    @Update
    public void update(final Language language);

    @Delete
    public void delete(final Language language);

    /**
     * Empties the table in one statement with no filter.
     */
    @Query("" +
            "DELETE FROM languages " +
            "")
    public void deleteAll();

    /**
     * Inserts each language with REPLACE, so rows that clash on a unique key are replaced rather
     * than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void storeAll(final List<Language> languages);

    @Query("" +
            "SELECT COUNT(id) " +
            "FROM languages " +
            "")
    public int fetchCount();

}
