/*
 * Room row with one user's last chosen subject and language, keyed by user id; unlike most
 * entities here its fields are not final, so an instance can be changed in place.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The subject and language a user last chose; one row per user.
 */
@Entity(tableName = "user_preferences")
public class UserPreferences implements DataEntity {

    /**
     * There is no foreign key to User here, so this row is not removed when the user is deleted.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "user_id")
    public String userId;

    @ColumnInfo(name = "subject_id")
    public Long subjectId;

    @ColumnInfo(name = "language")
    public String language;

    public UserPreferences(final String userId, final Long subjectId, final String language) {
        this.userId = userId;
        this.subjectId = subjectId;
        this.language = language;
    }
}
