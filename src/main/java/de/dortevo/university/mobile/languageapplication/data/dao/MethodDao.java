/*
 * Room access to methods, listed in index order or fetched by id or name, with single and list
 * replacing inserts, update, delete, count and a bulk reset of the update stamp.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.Method;

import java.util.List;

@Dao
public interface MethodDao {

    /**
     * index is quoted with backticks because INDEX is an SQL keyword. Ascending order puts the
     * smallest index first.
     */
    @Query("" +
            "SELECT * " +
            "FROM methods " +
            "ORDER BY `index` ASC " +
            "")
    public List<Method> fetchAll();

    @Query("" +
            "SELECT * " +
            "FROM methods " +
            "WHERE id = :id " +
            "")
    public Method fetchById(final long id);

    /**
     * LIMIT 1 returns one method if several share a name. Returns null if none matches.
     */
    @Query("" +
            "SELECT * " +
            "FROM methods " +
            "WHERE name = :name " +
            "LIMIT 1 " +
            "")
    public Method fetchByName(final String name);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final Method method);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void storeAll(final List<Method> methods);

    @Update
    public void update(final Method method);

    @Delete
    public void delete(final Method method);

    @Query("" +
            "SELECT COUNT(id) " +
            "FROM methods " +
            "")
    public int fetchCount();

    /**
     * Applies to every row, since there is no WHERE clause.
     */
    @Query("" +
            "UPDATE methods " +
            "SET updated_at = 0 " +
            "")
    public void resetUpdatedAt();

}
