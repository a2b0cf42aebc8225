/*
 * Room access to game packs. Its overloads act either on the whole table or only on rows with a
 * given tag, covering listing, replacing inserts, update, delete and bulk deletes.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.GamePack;

import java.util.List;

@Dao
public interface GamePackDao {

    @Query("" +
            "SELECT * " +
            "FROM game_packs " +
            "")
    public List<GamePack> fetchAll();

    /**
     * This overload of fetchAll lists only the packs whose tag equals the argument.
     */
    @Query("" +
            "SELECT * " +
            "FROM game_packs " +
            "WHERE tag = :tag " +
            "")
    public List<GamePack> fetchAll(final String tag);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final GamePack gamePack);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void storeAll(final List<GamePack> gamePacks);

    @Update
    public void update(final GamePack gamePack);

    @Delete
    public void delete(final GamePack gamePack);

    @Query("" +
            "DELETE FROM game_packs " +
            "")
    public void deleteAll();

    /**
     * Removes only the packs with this tag; the no-argument deleteAll empties the table.
     */
    @Query("" +
            "DELETE FROM game_packs " +
            "WHERE tag = :tag " +
            "")
    public void deleteAll(final String tag);

}
