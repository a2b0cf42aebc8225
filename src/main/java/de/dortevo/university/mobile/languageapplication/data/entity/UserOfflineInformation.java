package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The name of a user that is known here without the user being signed in on this device.
 */
@Entity(tableName = "user_offline_information")
public class UserOfflineInformation implements DataEntity {

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "user_id")
    public final String userId;

    @ColumnInfo(name = "username")
    public final String username;

    public UserOfflineInformation(final String userId, final String username) {
        this.userId = userId;
        this.username = username;
    }
}
