/*
 * Room row of lrs_progress holding one stored request for a user: method, headers as JSON text,
 * URL, body and update time. mapHeaders turns the stored JSON text back into a map. Deleting the
 * user cascades to these rows.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Entity(
        tableName = "lrs_progress",
        foreignKeys = @ForeignKey(entity = User.class, parentColumns = "user_id", childColumns = "user_id", onDelete = ForeignKey.CASCADE),
        indices = @Index("user_id")
)
public class LrsProgress implements DataEntity {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;
    @NonNull
    @ColumnInfo(name = "user_id")
    public final String userId;
    @ColumnInfo(name = "method")
    public final String method;
    @ColumnInfo(name = "headers")
    public final String headers;
    @ColumnInfo(name = "url")
    public final String url;
    @ColumnInfo(name = "body")
    public final String body;
    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    @Ignore
    public LrsProgress(final String userId, final String method, final String headers, final String url, final String body, final Date updatedAt) {
        this(0, userId, method, headers, url, body, updatedAt);
    }

    public LrsProgress(final long id, final String userId, final String method, final String headers, final String url, final String body, final Date updatedAt) {
        this.id = id;
        this.userId = userId;
        this.method = method;
        this.headers = headers;
        this.url = url;
        this.body = body;
        this.updatedAt = updatedAt;
    }

    /**
     * Parses headers as a JSON object and copies each key, with its value read as a string, into a
     * new HashMap, so key order is not kept. For example, {"Accept":"application/json"} yields one
     * entry mapping Accept to application/json. If the text is not a JSON object, the JSONObject
     * constructor throws before any key is copied and the map comes back empty.
     */
    public Map<String, String> mapHeaders() {
        Map<String, String> extraHeaders = new HashMap<String, String>();

        try {
            JSONObject jsonObject = new JSONObject(headers);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                extraHeaders.put(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            // malformed headers yield the headers collected so far
        }

        return extraHeaders;
    }
}
