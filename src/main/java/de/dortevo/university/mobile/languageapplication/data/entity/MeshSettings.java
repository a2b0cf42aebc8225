/*
 * Room row of mesh_settings holding a whitelist switch and an autorun schedule given as hours and
 * minutes, with flags for running as server and for autorun itself.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "mesh_settings")
public class MeshSettings implements DataEntity {
    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;
    @ColumnInfo(name = "whitelist_enabled")
    public boolean whitelistEnabled;
    /**
     * Hours and minutes are stored as given; nothing here checks ranges such as 0 to 23 or 0 to
     * 59.
     */
    @ColumnInfo(name = "autorun_at_hours")
    public int autorunAtHours;
    @ColumnInfo(name = "autorun_at_minutes")
    public int autorunAtMinutes;
    @ColumnInfo(name = "autorun_as_server")
    public boolean autorunAsServer;
    @ColumnInfo(name = "autorun_enabled")
    public boolean autorunEnabled;

    /**
     * Fixes the id to 1, so every settings object built this way addresses the same single row; an
     * insert with a replace strategy would overwrite it.
     */
    @Ignore
    public MeshSettings(
            final boolean whitelistEnabled,
            final int autorunAtHours,
            final int autorunAtMinutes,
            final boolean autorunAsServer,
            final boolean autorunEnabled) {
        this(1, whitelistEnabled, autorunAtHours, autorunAtMinutes, autorunAsServer, autorunEnabled);
    }

    public MeshSettings(
            final long id,
            final boolean whitelistEnabled,
            final int autorunAtHours,
            final int autorunAtMinutes,
            final boolean autorunAsServer,
            final boolean autorunEnabled) {
        this.id = id;
        this.whitelistEnabled = whitelistEnabled;
        this.autorunAtHours = autorunAtHours;
        this.autorunAtMinutes = autorunAtMinutes;
        this.autorunAsServer = autorunAsServer;
        this.autorunEnabled = autorunEnabled;
    }
}
