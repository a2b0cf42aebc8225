/*
 * Contract for turning one JSON object into one data entity. Implementations may return null for
 * rejected input and throw JSONException for missing fields.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

import org.json.JSONException;
import org.json.JSONObject;

public interface Parseable<T extends DataEntity> {
    T parse(final JSONObject response) throws JSONException;
}
