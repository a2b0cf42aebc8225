/*
 * Caches subject index responses under cached.requests/index, one <language>.json per language.
 * fetchAll(language) reads that one file and returns the subject indices the parser finds in it.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.api.map.IndexParser;
import de.dortevo.university.mobile.languageapplication.data.entity.index.SubjectIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class IndexCao extends BaseCacheRequestCao {
    public IndexCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public IndexCao() {
        this(Fi.get(AssetsCao.class));
    }

    public List<SubjectIndex> fetchAll(final String language) throws JSONException {
        List<SubjectIndex> _subjectIndices = new ArrayList<SubjectIndex>();

        File folder = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath(new Object[0]));
        IndexParser indexParser = new IndexParser();
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                // Only the file for the requested language is read; for language de, that is
                // de.json.
                if (!file.getName().equals(language + ".json")) {
                    continue;
                }
                String indexString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                // Text that is not a JSON object throws JSONException out of fetchAll, since this
                // line is outside the try below.
                JSONObject indexJSONObject = new JSONObject(indexString);

                try {
                    // Failures in the parser or in getSubjectIndex are caught and dropped, which
                    // adds nothing for this file.
                    _subjectIndices.addAll(indexParser.parse(indexJSONObject).getSubjectIndex());
                } catch (Exception e) {

                }
            }
        }

        return _subjectIndices;
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "index";
    }

    @Override
    public String getName(final Object... params) {
        // With no params the name is all.json, which fetchAll reads only when called with all.
        if (params.length == 0) {
            return "all.json";
        } else {
            return params[0].toString() + ".json";
        }
    }
}
