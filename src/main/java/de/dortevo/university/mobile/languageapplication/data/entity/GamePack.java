/*
 * Room row of game_packs describing a pack by tag, name, asset ids and update time, plus a flag
 * for whether it is persisted locally. It is expirable through UpToDateChecker, can be copied
 * field by field, and defines value equality over all six fields.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;
import java.util.Objects;

@Entity(tableName = "game_packs")
public class GamePack implements ExpirableEntity {
    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;
    @ColumnInfo(name = "tag")
    public final String tag;
    @ColumnInfo(name = "name")
    public final String name;
    @ColumnInfo(name = "locally_persisted")
    public boolean locallyPersisted;
    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;
    /**
     * Stored under the column name assetsIds, which differs from the field name; queries must use
     * the column name.
     */
    @ColumnInfo(name = "assetsIds")
    public final String assetIds;

    public GamePack(final long id,
             final String tag,
             final String name,
             final boolean locallyPersisted,
             final Date updatedAt,
             final String assetIds) {
        this.id = id;
        this.tag = tag;
        this.name = name;
        this.locallyPersisted = locallyPersisted;
        this.updatedAt = updatedAt;
        this.assetIds = assetIds;
    }

    @Ignore
    public GamePack(final GamePack gamePack) {
        id = gamePack.id;
        tag = gamePack.tag;
        name = gamePack.name;
        locallyPersisted = gamePack.locallyPersisted;
        updatedAt = gamePack.updatedAt;
        assetIds = gamePack.assetIds;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass never equals a GamePack, which
        // keeps equals symmetric.
        if (obj.getClass() != getClass()) {
            return false;
        }
        GamePack rhs = (GamePack) obj;
        return id == rhs.id && tag.equals(rhs.tag) && name.equals(rhs.name) && locallyPersisted == rhs.locallyPersisted && updatedAt.equals(rhs.updatedAt) && assetIds.equals(rhs.assetIds);
    }

    @Override
    public int hashCode() {
        // Hashes every field except locallyPersisted; that is allowed because equal objects still
        // get equal hashes, and two packs differing only in that flag simply share a hash.
        return Objects.hash(id, tag, name, updatedAt, assetIds);
    }
}
