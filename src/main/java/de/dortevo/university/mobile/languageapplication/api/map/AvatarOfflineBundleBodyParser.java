package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses bodies (representation definitions) either one at a time or as a list. Each body
 * carries its slots, which storeBodies links to it.
 */
public class AvatarOfflineBundleBodyParser implements Parseable<AvatarOfflineBundleBody>, Parseables<AvatarOfflineBundleBody> {

    @Override
    public AvatarOfflineBundleBody parse(final JSONObject entity) throws JSONException {
        AvatarOfflineBundleBody avatarOfflineBundleBody = new AvatarOfflineBundleBody(
                entity.getLong("id"),
                entity.getString("name"),
                entity.getString("type"),
                entity.getLong("assetId"),
                entity.getBoolean("active")
        );
        avatarOfflineBundleBody.slots = new AvatarOfflineBundleSlotParser().parseO(entity);

        return avatarOfflineBundleBody;
    }

    @Override
    public List<AvatarOfflineBundleBody> parseO(final JSONObject entity) throws JSONException {
        // A missing "representationDefinitions" key gives an empty list instead of an exception.
        return parse(entity.has("representationDefinitions") ? entity.getJSONArray("representationDefinitions") : new JSONArray());
    }

    @Override
    public List<AvatarOfflineBundleBody> parse(final JSONArray entities) throws JSONException {
        List<AvatarOfflineBundleBody> avatarOfflineBundleBodies = new ArrayList<>();

        for (int i = 0, n = entities.length(); i < n; i++) {
            JSONObject json = entities.getJSONObject(i);

            avatarOfflineBundleBodies.add(parse(json));
        }

        return avatarOfflineBundleBodies;
    }
}
