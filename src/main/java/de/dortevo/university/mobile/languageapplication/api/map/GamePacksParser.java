/*
 * Parses an array of game pack objects into GamePack entities in array order, reusing a single
 * GamePackParser for all of them.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.GamePack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePacksParser implements Parseables<GamePack> {
    @Override
    public List<GamePack> parse(JSONArray source) throws JSONException {
        final List<GamePack> result = new ArrayList<>();
        final int max = source.length();
        final GamePackParser parser = new GamePackParser();
        for (int i = 0; i < max; i++) {
            // A failure on any element throws, and no partial list is returned.
            result.add(parser.parse(source.getJSONObject(i)));
        }

        return result;
    }

    @Override
    public List<GamePack> parseO(final JSONObject source) throws JSONException {
        return null;
    }
}
