/*
 * Room access to downloadable types by id or by name, with single and list replacing inserts,
 * update, delete, count and a bulk reset of the update stamp.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;

import java.util.List;

@Dao
public interface DownloadableTypeDao {

    @Query("" +
            "SELECT * " +
            "FROM downloadable_types " +
            "")
    public List<DownloadableType> fetchAll();

    @Query("" +
            "SELECT * " +
            "FROM downloadable_types " +
            "WHERE id = :id " +
            "")
    public DownloadableType fetchById(final long id);

    /**
     * If several types share a name, LIMIT 1 returns one of them with no fixed choice. Returns
     * null if none matches.
     */
    @Query("" +
            "SELECT * " +
            "FROM downloadable_types " +
            "WHERE name = :name " +
            "LIMIT 1 " +
            "")
    public DownloadableType fetchByName(final String name);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final DownloadableType downloadableType);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void storeAll(final List<DownloadableType> downloadableTypes);

    @Update
    public void update(final DownloadableType downloadableType);

    @Delete
    public void delete(final DownloadableType downloadableType);

    /**
     * COUNT(id) counts only rows whose id is not NULL, and gives 0 on an empty table.
     */
    @Query("" +
            "SELECT COUNT(id) " +
            "FROM downloadable_types " +
            "")
    public int fetchCount();

    /**
     * There is no WHERE clause, so every type's updated_at becomes 0.
     */
    @Query("" +
            "UPDATE downloadable_types " +
            "SET updated_at = 0 " +
            "")
    public void resetUpdatedAt();

}
