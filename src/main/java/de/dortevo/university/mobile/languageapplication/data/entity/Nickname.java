/*
 * Room entity mapping a user id, which is the primary key, to a nickname that can be changed in
 * place.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@SuppressWarnings("unused")
@Entity(tableName = "nickname")
public class Nickname implements DataEntity {

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "user_id")
    public final String userId;

    @ColumnInfo(name = "nickname")
    public String nickname;

    /**
     * Returns an instance with both fields null. userId is final, so it stays null for the life of
     * that instance.
     */
    public static Nickname empty() {
        return new Nickname(null, null);
    }

    /**
     * Keeps the given user id and leaves nickname null for later assignment.
     */
    public static Nickname empty(final String userId) {
        return new Nickname(userId, null);
    }

    public Nickname(final String userId, final String nickname) {
        this.userId = userId;
        this.nickname = nickname;
    }
}
