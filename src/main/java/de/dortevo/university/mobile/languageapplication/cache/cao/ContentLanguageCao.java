/*
 * Caches content language responses under cached.requests/contentlanguage and reads back the full
 * list. cache with no params writes all.json, and fetchAll reads only that file; per-language
 * files named <id>.json are written but not parsed here.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.api.map.ContentLanguageParser;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class ContentLanguageCao extends BaseCacheRequestCao {
    public ContentLanguageCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public ContentLanguageCao() {
        this(Fi.get(AssetsCao.class));
    }

    public List<Language> fetchAll() throws JSONException {
        List<Language> languages = new ArrayList<Language>();

        File folder = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath(new Object[0]));
        ContentLanguageParser languageParser = new ContentLanguageParser();
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                // Files other than all.json, such as per-language files, are skipped.
                if (!file.getName().equals("all.json")) {
                    continue;
                }
                String languagesString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                JSONObject languagesJSONObject = new JSONObject(languagesString);

                // The list sits under _embedded.languages; if either key is missing, JSONException
                // is thrown out of fetchAll.
                JSONObject languagesEmbeddedJSONObject = languagesJSONObject.getJSONObject("_embedded");
                JSONArray languagesJSONArray = languagesEmbeddedJSONObject.getJSONArray("languages");
                for (int i = 0; i < languagesJSONArray.length(); i++) {
                    JSONObject languageJSONObject = languagesJSONArray.getJSONObject(i);
                    // Each entry is parsed in its own try, so an entry the parser rejects is left
                    // out while the others still load. getJSONObject above is outside the try, so
                    // a non-object entry still throws.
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
        return "contentlanguage";
    }

    @Override
    public String getName(final Object... params) {
        // Example: getName() gives all.json and getName(3) gives 3.json.
        if (params.length == 0) {
            return "all.json";
        } else {
            return params[0].toString() + ".json";
        }
    }
}
