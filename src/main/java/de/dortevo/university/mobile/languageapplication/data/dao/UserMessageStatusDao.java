/*
 * Writes a user message status with replace-on-conflict and returns the new SQLite row id.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import de.dortevo.university.mobile.languageapplication.data.entity.UserMessageStatus;

@Dao
public interface UserMessageStatusDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long store(
            final UserMessageStatus userMessageStatus);

}
