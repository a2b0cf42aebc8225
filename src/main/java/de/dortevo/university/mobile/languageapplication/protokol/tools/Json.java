/*
 * Converts between a flat string map and a JSON object. Each function builds a fresh result and
 * leaves its input unchanged.
 */
package de.dortevo.university.mobile.languageapplication.protokol.tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a flat map of strings into a JSON object and back. A null map or object gives an empty one.
 */
public final class Json {

    private Json() { }

    public static JSONObject toFlatJsonObject(final Map<String, String> map) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // A null value leaves the key out, since JSONObject.put removes the mapping for
                // null.
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        }
        return jsonObject;
    }

    public static Map<String, String> toFlatMap(final JSONObject jsonObject) {
        final Map<String, String> map = new HashMap<>();
        if (jsonObject != null) {
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                // optString gives the value's string form, so non-string values come back as text.
                map.put(key, jsonObject.optString(key));
            }
        }
        return map;
    }
}
