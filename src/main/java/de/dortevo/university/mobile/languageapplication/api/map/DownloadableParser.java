/*
 * Flattens a downloadable catalogue into Downloadable entities tagged with the language passed to
 * the constructor. parseO reads the "typeToDownloadables" object, in which each key maps to an
 * array of items, and gathers every item of every array into one list.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.api.tools.Strings;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadableParser implements Parseables<Downloadable> {
    private final String language;

    public DownloadableParser(final String language) {
        this.language = language;
    }

    @Override
    public List<Downloadable> parse(JSONArray source) throws JSONException {
        return null;
    }

    @Override
    public List<Downloadable> parseO(final JSONObject source) throws JSONException {
        // The grouping key itself is not stored; each entity takes its type from the item's own
        // "type" field. The list follows the key iteration order of the JSONObject.
        final JSONObject typeToDownloadables = source.getJSONObject("typeToDownloadables");
        final Iterator<String> iterator = typeToDownloadables.keys();
        final List<Downloadable> result = new ArrayList<>();
        while (iterator.hasNext()) {
            final JSONArray array = typeToDownloadables.getJSONArray(iterator.next());
            for (int i = 0, max = array.length(); i < max; i++) {
                final JSONObject object = array.getJSONObject(i);
                // An item missing "id", "title" or "type" throws and discards the whole list. Each
                // entity is stamped with the parse time.
                result.add(new Downloadable(
                        object.getLong("id"),
                        this.language,
                        object.getString("title"),
                        object.getString("type"),
                        Strings.optNullable(object, "contentUrl"),
                        new Date()
                ));
            }
        }

        return result;
    }
}
