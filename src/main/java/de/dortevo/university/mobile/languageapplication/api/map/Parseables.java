/*
 * Contract for parsers that produce a list of entities, either from a JSON array (parse) or from
 * one JSON object holding the collection (parseO). Each parser here implements the form its
 * response uses and returns null from the other.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface Parseables<T extends DataEntity> {
    List<T> parse(final JSONArray source) throws JSONException;

    @SuppressWarnings("unused")
    List<T> parseO(final JSONObject source) throws JSONException;
}
