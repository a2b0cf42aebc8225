/*
 * Caches method responses under cached.requests/methods and reads back all.json, a bare JSON
 * array, as a list of methods. Method here is the entity type imported from data.entity, not
 * java.lang.reflect.Method.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.api.map.MethodParser;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class MethodsCao extends BaseCacheRequestCao {
    public MethodsCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public MethodsCao() {
        this(Fi.get(AssetsCao.class));
    }

    public List<Method> fetchAll() throws JSONException {
        List<Method> methods = new ArrayList<Method>();

        File folder = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath(new Object[0]));
        MethodParser methodParser = new MethodParser();
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                // Only all.json is read; files written with an id param are skipped.
                if (!file.getName().equals("all.json")) {
                    continue;
                }
                String methodsString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                // Text that is not a JSON array throws JSONException out of fetchAll.
                JSONArray methodsJSONArray = new JSONArray(methodsString);
                for (int i = 0; i < methodsJSONArray.length(); i++) {
                    JSONObject methodJSONObject = methodsJSONArray.getJSONObject(i);
                    // Each entry gets its own try, so a JSONException from the parser skips that
                    // entry, while getJSONObject above still throws for a non-object entry.
                    try {
                        Method method = methodParser.parse(methodJSONObject);
                        methods.add(method);
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return methods;
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "methods";
    }

    @Override
    public String getName(final Object... params) {
        // Example: getName() gives all.json and getName(4) gives 4.json.
        if (params.length == 0) {
            return "all.json";
        } else {
            return params[0].toString() + ".json";
        }
    }
}
