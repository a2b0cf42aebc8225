/*
 * Room entity for a client configuration keyed by its non-null name, with ip, features and options
 * held as free-form strings.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@SuppressWarnings("unused")
@Entity(tableName = "spot_client_configuration")
public class SpotClientConfiguration implements DataEntity {

    @ColumnInfo(name = "ip")
    public final String ip;

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "name")
    public final String name;

    @ColumnInfo(name = "features")
    public final String features;

    @ColumnInfo(name = "options")
    public final String options;

    /**
     * The only mutable field, so connection state can be flipped on an existing instance before it
     * is written back.
     */
    @ColumnInfo(name = "connected")
    public boolean connected;

    /**
     * The parameters come in the order name then ip, unlike the field order. Room matches
     * constructor parameters by name, so this order does not matter to Room, but direct callers
     * must follow it.
     */
    public SpotClientConfiguration(
            final String name,
            final String ip,
            final String features,
            final String options,
            final boolean connected) {

        this.ip = ip;
        this.name = name;
        this.features = features;
        this.options = options;
        this.connected = connected;
    }
}
