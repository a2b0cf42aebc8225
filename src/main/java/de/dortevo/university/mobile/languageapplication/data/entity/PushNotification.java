/*
 * Room entity for push notifications that keeps its options in two forms: a JSON string column for
 * storage and an ignored map for use in memory. The map constructor serialises the map into JSON.
 * The row constructor that Room uses parses the stored JSON back into a fresh HashMap. processed
 * is the only mutable column.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@Entity(tableName = "push_notifications")
public class PushNotification implements DataEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "title")
    public final String title;

    @ColumnInfo(name = "message")
    public final String message;

    @ColumnInfo(name = "options")
    public final String options;

    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    @ColumnInfo(name = "processed")
    public boolean processed;

    @Ignore
    private final Map<String, String> optionsMap;

    public Map<String, String> getOptionsMap() {
        return optionsMap;
    }

    @Ignore
    public PushNotification(
            final String title,
            final String message,
            final Map<String, String> options) {

        this.id = 0L;
        this.title = title;
        this.message = message;
        // JSONObject turns the map into text for the options column. The same map instance is also
        // kept for getOptionsMap, so later changes to that map do not reach the stored string.
        this.options = new JSONObject(options).toString();

        // The timestamp is taken when the object is built, not when it is inserted.
        this.updatedAt = new Date();
        this.processed = false;

        this.optionsMap = options;
    }

    public PushNotification(
            final long id,
            final String title,
            final String message,
            final String options,
            final Date updatedAt,
            final boolean processed) {

        this.id = id;
        this.title = title;
        this.message = message;
        this.options = options;

        this.updatedAt = updatedAt;
        this.processed = processed;

        // Starts empty so that a null or malformed options string still leaves a usable map.
        this.optionsMap = new HashMap<>();
        try {
            final JSONObject object = new JSONObject(options);
            final Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final String value = object.getString(key);
                this.optionsMap.put(key, value);
            }
        } catch (final Exception ignored) { }
    }
}
