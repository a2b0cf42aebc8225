/*
 * Caches chapter responses under cached.requests/chapter and rebuilds a chapter list from them.
 * Chapter lists are stored as all_for_<n>.json and single chapters as <id>.json. fetchAll first
 * collects every chapter from the list files, then lets each single-chapter file replace the
 * entries with its id.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.api.map.ChapterParser;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class ChapterCao extends BaseCacheRequestCao {
    public ChapterCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public ChapterCao() {
        this(Fi.get(AssetsCao.class));
    }

    public List<Chapter> fetchAll() throws JSONException {
        List<Chapter> _chapters = new ArrayList<Chapter>();

        File folder = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath(new Object[0]));
        ChapterParser chapterParser = new ChapterParser();
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                // Only list files reach this pass, and their chapters sit under
                // _embedded.chapters. A chapter that appears in two list files is kept twice at
                // this point.
                if (!file.getName().matches("all_for_[0-9]+.json")) {
                    continue;
                }
                String chaptersString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                JSONObject chaptersJSONObject = new JSONObject(chaptersString);

                JSONObject embeddedJSONObject = chaptersJSONObject.getJSONObject("_embedded");
                JSONArray chaptersJSONArray = embeddedJSONObject.getJSONArray("chapters");
                for (int i = 0; i < chaptersJSONArray.length(); i++) {
                    Chapter chapter = chapterParser.parse(chaptersJSONArray.getJSONObject(i));
                    _chapters.add(chapter);
                }
            }

            // The second pass runs after all list files are read, so a single-chapter file
            // overrides list entries whatever order listFiles returns.
            files = folder.listFiles();
            for (File file : files) {
                // This is a full-name match on digits, so all_for_7.json does not pass here.
                if (!file.getName().matches("[0-9]+.json")) {
                    continue;
                }
                String chapterString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                JSONObject chapterJSONObject = new JSONObject(chapterString);

                Chapter chapter = chapterParser.parse(chapterJSONObject);
                // Every matching list entry is removed and the single-chapter version is appended at
                // the end.
                for (int i = 0; i < _chapters.size(); i++) {
                    if (_chapters.get(i).id == chapter.id) {
                        _chapters.remove(i);
                        // Steps back so the element shifted into slot i is also checked after the
                        // removal.
                        i--;
                    }
                }
                _chapters.add(chapter);
            }
        }
        return _chapters;
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "chapter";
    }

    @Override
    public String getName(final Object... params) {
        // Example: getName(7) gives all_for_7.json, while getName(42, x) with two or more params
        // gives 42.json.
        if (params.length == 1) {
            return "all_for_" + params[0].toString() + ".json";
        } else {
            return params[0].toString() + ".json";
        }
    }
}
