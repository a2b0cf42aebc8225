/*
 * Room access to release note pages found by version and page. Notes are listed while valid_until
 * is later than a given date, and are marked read a whole version at a time.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote;

import java.util.Date;
import java.util.List;

@Dao
public interface ReleaseNotesDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void store(final ReleaseNote releaseNote);

    @Query("" +
            "SELECT * " +
            "FROM release_notes " +
            "WHERE version = :version AND page = :page " +
            "LIMIT 1 " +
            "")
    public ReleaseNote fetchByVersionAndPage(final String version, final int page);

    /**
     * The comparison is strict: a note whose valid_until equals lastUpdatedAt is left out.
     */
    @Query("" +
            "SELECT * " +
            "FROM release_notes " +
            "WHERE valid_until > :lastUpdatedAt " +
            "ORDER BY version ASC, page ASC, `read` ASC " +
            "")
    public List<ReleaseNote> fetchAll(final Date lastUpdatedAt);

    /**
     * Only rows with read 0 are returned, so markRead takes a whole version out of this list.
     */
    @Query("" +
            "SELECT * " +
            "FROM release_notes " +
            "WHERE `read` = 0 AND valid_until > :lastUpdatedAt " +
            "ORDER BY version ASC, page ASC " +
            "")
    public List<ReleaseNote> fetchAllUnread(final Date lastUpdatedAt);

    /**
     * Sets read on every page of that version at once.
     */
    @Query("" +
            "UPDATE release_notes " +
            "SET `read` = 1 " +
            "WHERE version = :version " +
            "")
    public void markRead(final String version);

}
