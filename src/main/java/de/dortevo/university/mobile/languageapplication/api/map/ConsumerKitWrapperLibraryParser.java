/*
 * Turns web-kit library JSON into ConsumerKitWrapperLibrary objects, one at a time or in a list.
 * parseO takes the "libraries" array, and the array parse maps each element through the object
 * parse in order. Only createdAt and tags are optional; id, version, library and assetId must be
 * present or JSONException is thrown.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapperLibrary;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses web-kit libraries either one at a time or as the list under "libraries".
 */
public class ConsumerKitWrapperLibraryParser implements Parseable<ConsumerKitWrapperLibrary>, Parseables<ConsumerKitWrapperLibrary> {

    @Override
    public ConsumerKitWrapperLibrary parse(final JSONObject entity) throws JSONException {
        Date createdAt;
        try {
            // A missing or malformed createdAt becomes null without rejecting the library.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            // The pattern has no zone field, so the text is read as UTC rather than device time;
            // parse stops after the seconds and ignores trailing text such as fractions or a zone
            // suffix.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            createdAt = sdf.parse(entity.getString("createdAt"));
        } catch (ParseException | JSONException e) {
            createdAt = null;
        }

        List<String> tags = new ArrayList<>();
        // A missing tags key yields an empty list; the elements are read as strings in their
        // order.
        JSONArray tagsJson = entity.has("tags") ? entity.getJSONArray("tags") : new JSONArray();
        for (int i = 0, n = tagsJson.length(); i < n; i++) {
            tags.add(tagsJson.getString(i));
        }

        return new ConsumerKitWrapperLibrary(
                entity.getLong("id"),
                entity.getString("version"),
                entity.getString("library"),
                entity.getLong("assetId"),
                tags,
                createdAt
        );
    }

    @Override
    public List<ConsumerKitWrapperLibrary> parseO(final JSONObject entity) throws JSONException {
        // A missing "libraries" key gives an empty list instead of an exception.
        return parse(entity.has("libraries") ? entity.getJSONArray("libraries") : new JSONArray());
    }

    @Override
    public List<ConsumerKitWrapperLibrary> parse(final JSONArray entities) throws JSONException {
        List<ConsumerKitWrapperLibrary> consumerKitWrapperLibraries = new ArrayList<>();

        for (int i = 0, n = entities.length(); i < n; i++) {
            // One malformed library throws and discards the libraries parsed so far.
            consumerKitWrapperLibraries.add(parse(entities.getJSONObject(i)));
        }

        return consumerKitWrapperLibraries;
    }
}
