/*
 * Parses bundle slots, each with an id, name, viewOrder and assetId. parseO reads a bundle's slots
 * array and treats a missing array as empty. The array overload parses each element in array order
 * and does not sort by viewOrder.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleSlot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatarOfflineBundleSlotParser implements Parseable<AvatarOfflineBundleSlot>, Parseables<AvatarOfflineBundleSlot> {

    @Override
    public AvatarOfflineBundleSlot parse(final JSONObject entity) throws JSONException {
        return new AvatarOfflineBundleSlot(
                entity.getLong("id"),
                entity.getString("name"),
                entity.getInt("viewOrder"),
                entity.getLong("assetId")
        );
    }

    @Override
    public List<AvatarOfflineBundleSlot> parseO(final JSONObject entity) throws JSONException {
        // A missing "slots" key gives an empty list. A "slots" value that is not an array throws
        // JSONException.
        return parse(entity.has("slots") ? entity.getJSONArray("slots") : new JSONArray());
    }

    @Override
    public List<AvatarOfflineBundleSlot> parse(final JSONArray entities) throws JSONException {
        List<AvatarOfflineBundleSlot> avatarOfflineBundleSlots = new ArrayList<>();

        // One malformed slot throws JSONException and discards the slots already parsed.
        for (int i = 0, n = entities.length(); i < n; i++) {
            JSONObject json = entities.getJSONObject(i);

            avatarOfflineBundleSlots.add(parse(json));
        }

        return avatarOfflineBundleSlots;
    }
}
