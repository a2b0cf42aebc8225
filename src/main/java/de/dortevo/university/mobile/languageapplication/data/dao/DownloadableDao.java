/*
 * Room access to downloadables: read all or per language, store singly or as a list with replace,
 * update, delete by entity or by language, count, and bulk-reset the update stamp.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;

import java.util.List;

@Dao
public interface DownloadableDao {

    @Query("" +
            "SELECT * " +
            "FROM downloadables " +
            "")
    public List<Downloadable> fetchAll();

    @Query("" +
            "SELECT * " +
            "FROM downloadables " +
            "WHERE language = :language " +
            "")
    public List<Downloadable> fetchAllByLanguage(final String language);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final Downloadable downloadable);

    /**
     * Each list element is inserted under the same REPLACE rule as store.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void storeAll(final List<Downloadable> downloadables);

    @Update
    public void update(final Downloadable downloadable);

    @Delete
    public void delete(final Downloadable downloadable);

    /**
     * This overload of delete takes a language string and removes every downloadable of that
     * language. The entity overload removes one row by primary key.
     */
    @Query("" +
            "DELETE FROM downloadables " +
            "WHERE language = :language " +
            "")
    public void delete(final String language);

    @Query("" +
            "SELECT COUNT(id) " +
            "FROM downloadables " +
            "")
    public int fetchCount();

    @Query("" +
            "UPDATE downloadables " +
            "SET updated_at = 0 " +
            "")
    public void resetUpdatedAt();

}
