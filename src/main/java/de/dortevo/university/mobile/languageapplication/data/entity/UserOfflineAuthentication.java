package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * What a user needs to sign in offline: the encrypted password, the hashed authentication key and
 * the encrypted secret code. One row per user, removed with the user.
 */
@Entity(
        tableName = "user_offline_authentication",
        foreignKeys = @ForeignKey(entity = User.class, parentColumns = "user_id", childColumns = "user_id", onDelete = ForeignKey.CASCADE),
        indices = @Index("user_id")
)
public class UserOfflineAuthentication implements DataEntity {

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "user_id")
    public final String userId;

    @ColumnInfo(name = "password")
    public final String password;

    @ColumnInfo(name = "authentication_key")
    public final String authenticationKey;

    @ColumnInfo(name = "secret_code")
    public final String secretCode;

    public UserOfflineAuthentication(final String userId, final String password, final String authenticationKey, final String secretCode) {
        this.userId = userId;
        this.password = password;
        this.authenticationKey = authenticationKey;
        this.secretCode = secretCode;
    }
}
