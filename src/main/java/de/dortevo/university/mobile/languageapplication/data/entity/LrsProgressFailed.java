package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LrsProgressFailed implements DataEntity {
    public final long id;
    public final String userId;
    public final String method;
    public final String headers;
    public final String url;
    public final String body;
    public final String error;
    public final Date updatedAt;
    public final Date failedAt;

    /**
     * Stores id 0. Use the other constructor when the id is already known.
     */
    public LrsProgressFailed(final String userId, final String method, final String headers, final String url, final String body, final String error, final Date updatedAt, final Date failedAt) {
        this(0, userId, method, headers, url, body, error, updatedAt, failedAt);
    }

    public LrsProgressFailed(final long id, final String userId, final String method, final String headers, final String url, final String body, final String error, final Date updatedAt, final Date failedAt) {
        this.id = id;
        this.userId = userId;
        this.method = method;
        this.headers = headers;
        this.url = url;
        this.body = body;
        this.error = error;
        this.updatedAt = updatedAt;
        this.failedAt = failedAt;
    }

    /**
     * headers must be a JSON object text, whose keys and values become map entries. Key order is
     * not kept.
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
