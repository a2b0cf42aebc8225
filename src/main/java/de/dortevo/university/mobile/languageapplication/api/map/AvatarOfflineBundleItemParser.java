/*
 * Turns avatar item JSON into AvatarOfflineBundleItem objects. parseO reads the "items" array of a
 * container object and passes it to the array parse, which maps each element through the
 * single-object parse in order.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses items either one at a time or as a list.
 */
public class AvatarOfflineBundleItemParser implements Parseable<AvatarOfflineBundleItem>, Parseables<AvatarOfflineBundleItem> {

    @Override
    public AvatarOfflineBundleItem parse(final JSONObject entity) throws JSONException {
        // Every field is required: a missing key or wrong type throws JSONException and aborts the
        // whole list.
        return new AvatarOfflineBundleItem(
                entity.getLong("id"),
                entity.getString("name"),
                entity.getDouble("price"),
                entity.getLong("assetId"),
                entity.getLong("slotId"),
                entity.getBoolean("hidden"),
                entity.getBoolean("active")
        );
    }

    @Override
    public List<AvatarOfflineBundleItem> parseO(final JSONObject entity) throws JSONException {
        // A missing "items" key gives an empty list instead of an exception.
        return parse(entity.has("items") ? entity.getJSONArray("items") : new JSONArray());
    }

    @Override
    public List<AvatarOfflineBundleItem> parse(final JSONArray entities) throws JSONException {
        List<AvatarOfflineBundleItem> avatarOfflineBundleItems = new ArrayList<>();

        // Elements must be objects; a non-object element throws, so one bad item fails the entire
        // array.
        for (int i = 0, n = entities.length(); i < n; i++) {
            JSONObject json = entities.getJSONObject(i);

            avatarOfflineBundleItems.add(parse(json));
        }

        return avatarOfflineBundleItems;
    }
}
