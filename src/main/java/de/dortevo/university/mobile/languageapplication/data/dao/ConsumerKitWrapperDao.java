/*
 * Room access to consumer kit wrappers looked up by tag, with a replacing store and a full clear.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;

@Dao
public interface ConsumerKitWrapperDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final ConsumerKitWrapper consumerKitWrapper);

    /**
     * LIMIT 1 returns a single row for the tag, or null if none has it.
     */
    @Query("" +
            "SELECT * " +
            "FROM consumer_kit_wrapper " +
            "WHERE tag = :tag " +
            "LIMIT 1 " +
            "")
    public ConsumerKitWrapper fetch(final String tag);

    /**
     * Removes every row regardless of tag.
     */
    @Query("" +
            "DELETE FROM consumer_kit_wrapper " +
            "")
    public void deleteAll();

}
