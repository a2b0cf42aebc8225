/*
 * Builds DownloadableType entities from an array, keeping only the entries whose "platformTypes"
 * list includes the type "LANGUAGES" and skipping the rest.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadableTypeParser implements Parseables<DownloadableType> {
    @Override
    public List<DownloadableType> parse(final JSONArray source) throws JSONException {
        final List<DownloadableType> result = new ArrayList<>();
        for (int i = 0, len = source.length(); i < len; i++) {
            final JSONObject data = source.getJSONObject(i);
            // Every entry needs a "platformTypes" array: a missing array throws, and an empty one
            // excludes the entry.
            if (isLanguagePlatform(data.getJSONArray("platformTypes"))) {
                result.add(new DownloadableType(
                        data.getLong("id"),
                        data.getString("name"),
                        data.getLong("assetId"),
                        new Date()
                ));
            }
        }

        return result;
    }

    /**
     * Returns on the first match. The comparison is exact and case-sensitive, so "languages" does
     * not count. Each element must be an object with a "type" string.
     */
    private boolean isLanguagePlatform(final JSONArray source) throws JSONException {
        for (int i = 0, max = source.length(); i < max; i++) {
            final String type = source.getJSONObject(i).getString("type");
            if (type.equals("LANGUAGES")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<DownloadableType> parseO(final JSONObject source) throws JSONException {
        return null;
    }
}
