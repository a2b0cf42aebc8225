package de.dortevo.university.mobile.languageapplication.spot.httpserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link JSONObject} whose put never throws a checked {@link JSONException}, so it can be
 * filled in an initializer block: {@code new SafeJSONObject() {{ put("k", v); }}}.
 */
public class SafeJSONObject extends JSONObject {
    @Override
    public JSONObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, double value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, Object value) {
        try {
            return super.put(name, value);
        } catch (final JSONException e) {
            return this;
        }
    }
}
