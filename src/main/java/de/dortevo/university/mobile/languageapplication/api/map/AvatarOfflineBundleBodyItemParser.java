/*
 * Parses avatar body items, one per entry of a bundle's layers array; each holds a layer,
 * representation definition, item and layer-asset id. parseO reads the layers array from a bundle
 * object and treats a missing array as empty. It then delegates to the array overload, which calls
 * the single-object parse on each element in order.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodyItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatarOfflineBundleBodyItemParser implements Parseable<AvatarOfflineBundleBodyItem>, Parseables<AvatarOfflineBundleBodyItem> {

    @Override
    public AvatarOfflineBundleBodyItem parse(final JSONObject entity) throws JSONException {
        return new AvatarOfflineBundleBodyItem(
                entity.getLong("layerId"),
                entity.getLong("representationDefinitionId"),
                entity.getLong("itemId"),
                entity.getLong("layerAssetId")
        );
    }

    @Override
    public List<AvatarOfflineBundleBodyItem> parseO(final JSONObject entity) throws JSONException {
        // A missing "layers" key gives an empty list rather than null or an exception. A "layers"
        // value that is not an array throws JSONException.
        return parse(entity.has("layers") ? entity.getJSONArray("layers") : new JSONArray());
    }

    @Override
    public List<AvatarOfflineBundleBodyItem> parse(final JSONArray entities) throws JSONException {
        List<AvatarOfflineBundleBodyItem> avatarOfflineBundleBodyItems = new ArrayList<>();

        // Any element lacking one of the four ids throws JSONException and discards the items
        // parsed so far.
        for (int i = 0, n = entities.length(); i < n; i++) {
            JSONObject json = entities.getJSONObject(i);

            avatarOfflineBundleBodyItems.add(parse(json));
        }

        return avatarOfflineBundleBodyItems;
    }
}
