/*
 * Room access to mesh whitelist entries: list all, store with replace, delete by entity.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;

import java.util.List;

@Dao
public interface MeshWhitelistDao {

    @Query("" +
            "SELECT * " +
            "FROM mesh_whitelist " +
            "")
    public List<MeshWhitelist> fetchAll();

    /**
     * A row that clashes on a unique key is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final MeshWhitelist meshWhitelist);

    /**
     * Removes the row whose primary key matches that of the given entity.
     */
    @Delete
    public void delete(final MeshWhitelist meshWhitelist);

}
