package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.Message;

import java.util.List;

/**
 * keep() below builds insert-or-update from fetchById, store and update.
 */
@Dao
public abstract class MessageDao {

    /**
     * Returns <code>List&lt;Message&gt;</code>.
     *
     * @return List&lt;Message&gt;
     */
    @Query("" +
            "SELECT * " +
            "FROM messages " +
            "")
    public abstract List<Message> fetchAll();

    /**
     * Returns count of message entries.
     *
     * @return int (count)
     */
    @Query("" +
            "SELECT COUNT(id) " +
            "FROM messages " +
            "")
    public abstract int fetchAllCount();

    /**
     * Returns count of unread(!) message entries.
     *
     * @param creatorId String (user id)
     * @return int (count)
     */
    @Query("" +
            "SELECT COUNT(id) " +
            "FROM messages " +
            "WHERE id NOT IN (SELECT message_id FROM user_message_status WHERE user_id = :creatorId AND `read` = 1) " +
            "")
    public abstract int fetchUnreadCountByUserId(final String creatorId);

    /**
     * Returns <code>List&lt;Message&gt;</code> of unread messages.
     *
     * @param creatorId String (user id)
     * @return List&lt;Message&gt;
     */
    @Query("" +
            "SELECT * " +
            "FROM messages " +
            "WHERE id NOT IN (SELECT message_id FROM user_message_status WHERE user_id = :creatorId AND `read` = 1) " +
            "")
    public abstract List<Message> fetchAllUnreadByUserId(final String creatorId);

    /**
     * Get a Message entry by its primary key.
     *
     * @param id long (main id)
     * @return Message
     */
    @Query("" +
            "SELECT * " +
            "FROM messages " +
            "WHERE id = :id " +
            "")
    public abstract Message fetchById(final long id);

    /**
     * Stores a Message entry.
     *
     * @param message Message entity to be stored
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void store(final Message message);

    /**
     * Updates a Message entry.
     *
     * @param message Message entity with editable fields
     */
    @Update
    public abstract void update(final Message message);

    /**
     * Deletes a Message entry.
     *
     * @param message Message entity to delete
     */
    @Delete
    public abstract void delete(final Message message);

    /**
     * Stores the entity or updates if id already exists.
     *
     * @param message The entity to be stored.
     */
    public void keep(final Message message) {

        // message.id is read first, so a null message throws before anything is stored.
        final Message entity = fetchById(message.id);

        // Null means no row with this id yet, so insert; otherwise update that row with the passed
        // message.
        if (entity == null) {
            store(message);
        } else {
            update(message);
        }
    }
}
