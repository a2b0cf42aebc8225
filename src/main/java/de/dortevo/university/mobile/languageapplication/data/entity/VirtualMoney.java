/*
 * Room row holding one user's money balance as a double, keyed by user id so each user has at most
 * one row, and deleted with its User row.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The virtual money balance of a user; one row per user, removed with the user.
 */
@Entity(
        tableName = "virtual_money",
        foreignKeys = @ForeignKey(entity = User.class, parentColumns = "user_id", childColumns = "user_id", onDelete = ForeignKey.CASCADE),
        indices = @Index("user_id")
)
public class VirtualMoney implements DataEntity {

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "user_id")
    public final String userId;

    /**
     * Not final, so the balance is changed on the object itself; as a double, adding 0.1 and 0.2
     * gives 0.30000000000000004, not exactly 0.3.
     */
    @ColumnInfo(name = "value")
    public double value;

    public VirtualMoney(final String userId, final double value) {
        this.userId = userId;
        this.value = value;
    }
}
