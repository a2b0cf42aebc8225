/*
 * Caches keyboard responses under cached.requests/keyboards and reads back the list stored in
 * all.json. cache with no params writes that file; cache with an id writes <id>.json, which
 * fetchAll does not read.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.api.map.KeyboardParser;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class KeyboardsCao extends BaseCacheRequestCao {
    public KeyboardsCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public KeyboardsCao() {
        this(Fi.get(AssetsCao.class));
    }

    public List<Keyboard> fetchAll() throws JSONException {
        List<Keyboard> keyboards = new ArrayList<Keyboard>();

        File folder = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath(new Object[0]));
        KeyboardParser keyboardParser = new KeyboardParser();
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                if (!file.getName().equals("all.json")) {
                    continue;
                }
                String keyboardsString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                // all.json holds a bare JSON array; text that is not an array throws JSONException
                // out of fetchAll.
                JSONArray keyboardsJSONArray = new JSONArray(keyboardsString);
                for (int i = 0; i < keyboardsJSONArray.length(); i++) {
                    // getJSONObject is outside the try, so an entry that is not an object still
                    // aborts the whole read.
                    JSONObject keyboardJSONObject = keyboardsJSONArray.getJSONObject(i);
                    // A keyboard the parser rejects with JSONException is left out, and the loop
                    // moves on to the next entry.
                    try {
                        Keyboard keyboard = keyboardParser.parse(keyboardJSONObject);
                        keyboards.add(keyboard);
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return keyboards;
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "keyboards";
    }

    @Override
    public String getName(final Object... params) {
        // Example: getName() gives all.json and getName(2) gives 2.json.
        if (params.length == 0) {
            return "all.json";
        } else {
            return params[0].toString() + ".json";
        }
    }
}
