/*
 * Room entity for a server configuration whose name, features and options can be changed in place.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@SuppressWarnings("unused")
@Entity(tableName = "spot_server_configuration")
public class SpotServerConfiguration implements DataEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "features")
    public String features;

    @ColumnInfo(name = "options")
    public String options;

    @Ignore
    public SpotServerConfiguration(
            final String name,
            final String features,
            final String options) {

        // Fixes the id at 1 instead of 0, so Room does not generate a key and every instance built
        // this way targets the same row. The table keeps a single configuration unless the full
        // constructor is used with another id.
        this(1L, name, features, options);
    }

    public SpotServerConfiguration(
            final long id,
            final String name,
            final String features,
            final String options) {

        this.id = id;
        this.name = name;
        this.features = features;
        this.options = options;
    }
}
