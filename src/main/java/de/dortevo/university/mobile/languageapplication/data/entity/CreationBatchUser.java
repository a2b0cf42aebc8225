/*
 * Room row linking one user to one creation batch, with an optional QR code string for each link.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Both foreign keys cascade on delete: removing the parent batch or the parent user row also
 * removes every link row pointing at it. Each foreign key column has its own named index so those
 * lookups and cascades need not scan the whole table.
 */
@Entity(
        tableName = "creation_batch_users",
        foreignKeys = {
                @ForeignKey(entity = CreationBatch.class, parentColumns = "id", childColumns = "creation_batch_id", onDelete = ForeignKey.CASCADE),
                @ForeignKey(entity = User.class, parentColumns = "user_id", childColumns = "user_id", onDelete = ForeignKey.CASCADE)
        },
        indices = {@Index(value = "user_id", name = "index_creation_batch_user_id"), @Index(value = "creation_batch_id", name = "index_creation_batch_creation_batch_id")}
)
public class CreationBatchUser implements DataEntity {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;
    @ColumnInfo(name = "creation_batch_id")
    public long creationBatchId;
    // Not null, and declared as a reference to user_id in the user table.
    @NonNull
    @ColumnInfo(name = "user_id")
    public String userId;
    @ColumnInfo(name = "qr_code")
    public final String qrCode;

    public CreationBatchUser(final long id, final long creationBatchId, final String userId, final String qrCode) {
        this.id = id;
        this.creationBatchId = creationBatchId;
        this.userId = userId;
        this.qrCode = qrCode;
    }
}
