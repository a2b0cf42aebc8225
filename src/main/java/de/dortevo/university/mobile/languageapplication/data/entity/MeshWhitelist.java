/*
 * Room row of mesh_whitelist pairing a MAC address with a name.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "mesh_whitelist")
public class MeshWhitelist implements DataEntity {
    /**
     * The MAC address string is the non-null primary key, so each address appears at most once.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "mac_address")
    public final String macAddress;
    @ColumnInfo(name = "name")
    public final String name;

    public MeshWhitelist(final String macAddress, final String name) {
        this.macAddress = macAddress;
        this.name = name;
    }
}
