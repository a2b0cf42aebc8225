package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LrsProgress implements DataEntity {
    public final long id;
    public final String userId;
    public final String method;
    public final String headers;
    public final String url;
    public final String body;
    public final Date updatedAt;

    /**
     * Stores id 0. Use the other constructor when the id is already known.
     */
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
     * headers must be a JSON object text. For example, {"a":"1","b":"2"} gives a=1 and b=2. The
     * HashMap does not keep the JSON key order.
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
