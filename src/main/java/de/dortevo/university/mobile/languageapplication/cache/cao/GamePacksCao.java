/*
 * Caches game pack responses under cached.requests/gamepacks and reads them back in two shapes.
 * cache with no params writes all.json, which fetchAll() reads as an object holding a packs array.
 * cache with a category writes <category>.json, which fetchAll(category) reads as a bare array.
 * Both read methods return an empty list when the folder or file is missing or cannot be parsed.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.api.map.GamePacksParser;
import de.dortevo.university.mobile.languageapplication.data.entity.GamePack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class GamePacksCao extends BaseCacheRequestCao {
    public GamePacksCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public GamePacksCao() {
        this(Fi.get(AssetsCao.class));
    }

    public List<GamePack> fetchAll() throws JSONException {
        List<GamePack> _gamePacks = new ArrayList<GamePack>();

        File folder = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath(new Object[0]));
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                if (!file.getName().equals("all.json")) {
                    continue;
                }
                // Reading, parsing and mapping share one try, so any failure for all.json yields
                // no packs instead of an exception.
                try {
                    String gamePacksString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                    JSONObject gamePacksJSONObject = new JSONObject(gamePacksString);

                    // all.json wraps the array in an object under packs, unlike the category files
                    // read below.
                    JSONArray gamePacksJSONArray = gamePacksJSONObject.getJSONArray("packs");
                    List<GamePack> gamePacks = new GamePacksParser().parse(gamePacksJSONArray);
                    _gamePacks.addAll(gamePacks);
                } catch (Exception E) {

                }
            }
        }
        return _gamePacks;
    }

    public List<GamePack> fetchAll(final String category) throws JSONException {
        List<GamePack> _gamePacks = new ArrayList<GamePack>();

        File folder = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath(new Object[0]));
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                // Example: fetchAll("word") reads only word.json, the file written by cache(data,
                // "word").
                if (!file.getName().equals(category + ".json")) {
                    continue;
                }
                try {
                    String gamePacksString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                    // Category files hold the array at the top level.
                    JSONArray gamePacksJSONArray = new JSONArray(gamePacksString);

                    List<GamePack> gamePacks = new GamePacksParser().parse(gamePacksJSONArray);
                    _gamePacks.addAll(gamePacks);
                } catch (Exception E) {

                }
            }
        }
        return _gamePacks;
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "gamepacks";
    }

    @Override
    public String getName(final Object... params) {
        // Example: getName() gives all.json, and getName(x) gives x.json using the toString of the
        // first param.
        if (params.length == 0) {
            return "all.json";
        } else {
            return params[0].toString() + ".json";
        }
    }
}
