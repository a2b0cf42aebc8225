/*
 * Reads cached slideshow-type responses from the app's files directory and turns them into
 * SlideshowType objects, and supplies the folder and file names for these responses. Every file
 * whose name fits the numeric pattern is parsed, and each key of its idToProgressionTypeMap object
 * becomes one entry, so entries from several files are simply added together.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class SlideshowTypeCao extends BaseCacheRequestCao {

    public SlideshowTypeCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }
    public SlideshowTypeCao() {
        this(Fi.get(AssetsCao.class));
    }

    /**
     * Returns an empty list when the folder does not exist. For example, a file 0.json holding
     * {"idToProgressionTypeMap":{"7":"linear"}} yields one SlideshowType with id 7 and value
     * linear. A key that is not a whole number makes Long.parseLong throw NumberFormatException,
     * and a missing map throws JSONException.
     */
    public List<SlideshowType> fetchAll() throws JSONException {
        final List<SlideshowType> slideshowTypes = new ArrayList<>();
        final File directory = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath());
        if (directory.exists()) {
            for (final File file: directory.listFiles()) {
                if (file.getName().matches("[0-9]+.json")) {
                    final String jsonString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                    final JSONObject jsonObject = new JSONObject(jsonString);
                    final JSONObject idToProgressionTypeMapJsonObject = jsonObject.getJSONObject("idToProgressionTypeMap");
                    for (final Iterator<String> iterator = idToProgressionTypeMapJsonObject.keys(); iterator.hasNext();) {
                        final String key = iterator.next();
                        final String value = idToProgressionTypeMapJsonObject.getString(key);
                        slideshowTypes.add(new SlideshowType(Long.parseLong(key), value));
                    }
                }
            }
        }
        return slideshowTypes;
    }

    @Override
    public String getRelativePath(Object... arguments) {
        return "slideshowtype";
    }

    @Override
    public String getName(Object... arguments) {
        // With no arguments the name is 0.json, which fits the pattern that fetchAll accepts.
        if (arguments.length == 0) {
            return "0" + ".json";
        }
        return arguments[0].toString() + ".json";
    }

}
