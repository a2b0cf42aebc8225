/*
 * Caches language responses under cached.requests/language and reads back all.json as a list of
 * languages. Unlike the content language cache, this file holds a bare array rather than an
 * _embedded wrapper. Per-language files named <id>.json are written but not read here.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.api.map.LanguageParser;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class LanguageCao extends BaseCacheRequestCao {
    public LanguageCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public LanguageCao() {
        this(Fi.get(AssetsCao.class));
    }

    public List<Language> fetchAll() throws JSONException {
        List<Language> languages = new ArrayList<Language>();

        File folder = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath(new Object[0]));
        LanguageParser languageParser = new LanguageParser();
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                // Only all.json is read; other files in the folder are ignored.
                if (!file.getName().equals("all.json")) {
                    continue;
                }
                String languagesString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                JSONArray languagesJSONArray = new JSONArray(languagesString);
                for (int i = 0; i < languagesJSONArray.length(); i++) {
                    // This is taken outside the try, so a non-object entry throws out of fetchAll.
                    JSONObject languageJSONObject = languagesJSONArray.getJSONObject(i);
                    // A JSONException from the parser drops just this entry, so the returned list
                    // may be shorter than the array.
                    try {
                        Language language = languageParser.parse(languageJSONObject);
                        languages.add(language);
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return languages;
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "language";
    }

    @Override
    public String getName(final Object... params) {
        // Example: getName() gives all.json and getName("fr") gives fr.json.
        if (params.length == 0) {
            return "all.json";
        } else {
            return params[0].toString() + ".json";
        }
    }
}
