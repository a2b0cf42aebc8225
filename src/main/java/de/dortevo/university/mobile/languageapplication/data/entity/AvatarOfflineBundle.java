/*
 * A Room row in avatar_offline_bundles describing a downloadable bundle (asset id, title, content
 * location, creation time) and whether it is installed. The empty() placeholder carries a
 * non-persisted flag so callers can tell "no bundle" apart from a real row. equals and hashCode
 * compare the identifying data and leave out installed and the empty flag.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Date;
import java.util.Objects;

@Entity(tableName = "avatar_offline_bundles")
public class AvatarOfflineBundle implements DataEntity {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "asset_id")
    public final long assetId;

    @ColumnInfo(name = "title")
    public final String title;

    @ColumnInfo(name = "content_url")
    public final String contentUrl;

    /**
     * This is the only mutable persisted field, so the same instance can be marked installed in
     * place before being written back.
     */
    @ColumnInfo(name = "installed")
    public boolean installed;

    @ColumnInfo(name = "created_at")
    public final Date createdAt;

    /**
     * Not stored. Rows rebuilt by Room always come back with it false.
     */
    @Ignore
    private final boolean empty;

    public static AvatarOfflineBundle empty(){
        return new AvatarOfflineBundle();
    }

    /**
     * All fields are zero or null, with installed false.
     */
    @Ignore
    private AvatarOfflineBundle(){
        this.id = 0;
        this.assetId = 0;
        this.title = null;
        this.contentUrl = null;
        this.installed = false;
        this.createdAt = null;
        this.empty = true;
    }

    public AvatarOfflineBundle(long id, long assetId, String title, String contentUrl, boolean installed, Date createdAt) {
        this.id = id;
        this.assetId = assetId;
        this.title = title;
        this.contentUrl = contentUrl;
        this.installed = installed;
        this.createdAt = createdAt;
        this.empty = false;
    }

    public boolean isEmpty(){
        return empty;
    }


    /**
     * installed and empty are not compared. A bundle before and after installation counts as
     * equal. So does the empty() placeholder and a real row with id 0, asset id 0 and null title,
     * URL and date.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AvatarOfflineBundle that = (AvatarOfflineBundle) o;
        return id == that.id &&
                assetId == that.assetId &&
                Objects.equals(title, that.title) &&
                Objects.equals(contentUrl, that.contentUrl) &&
                Objects.equals(createdAt, that.createdAt);
    }

    /**
     * Hashes exactly the fields equals compares, so equal objects always share a hash. Changing
     * installed never moves an instance inside a HashSet.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, assetId, title, contentUrl, createdAt);
    }
}
