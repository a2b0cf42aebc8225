/*
 * Room access to push notifications: list all or only the unprocessed ones, store with replace and
 * get the row id back, update and delete.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;

import java.util.List;

@Dao
public interface PushNotificationDao {

    @Query("" +
            "SELECT * " +
            "FROM push_notifications " +
            "")
    public List<PushNotification> fetchAll();

    /**
     * processed = 0 excludes rows whose processed is NULL as well as any nonzero value.
     */
    @Query("" +
            "SELECT * " +
            "FROM push_notifications " +
            "WHERE processed = 0 " +
            "")
    public List<PushNotification> fetchAllNotProcessed();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public long store(final PushNotification pushNotification);

    /**
     * Writes the columns of the row that has the entity's primary key.
     */
    @Update
    public void update(final PushNotification pushNotification);

    @Delete
    public void delete(final PushNotification pushNotification);

}
