/*
 * Caches downloadable lists under cached.requests/downloadables, one <key>.json file per call.
 * fetchAll concatenates the lists parsed from every file in that folder.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.api.map.DownloadableParser;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class DownloadableCao extends BaseCacheRequestCao {
    public DownloadableCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public DownloadableCao() {
        this(Fi.get(AssetsCao.class));
    }

    public List<Downloadable> fetchAll() throws JSONException {
        List<Downloadable> _downloadables = new ArrayList<Downloadable>();

        File folder = new File(getFolderPath());
        if (folder.exists()) {
            File[] files = folder.listFiles();
            // There is no name filter: every file in the folder is read.
            for (File file : files) {
                String downloadablesString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                try {
                    JSONObject downloadablesJSONObject = new JSONObject(downloadablesString);

                    // The file name without .json is passed to the parser, so 3.json is parsed
                    // with 3; replace removes every occurrence of .json in the name.
                    List<Downloadable> downloadables = new DownloadableParser(file.getName().replace(".json", "")).parseO(downloadablesJSONObject);
                    _downloadables.addAll(downloadables);
                } catch (Exception e) {

                }
            }
        }
        return _downloadables;
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "downloadables";
    }

    @Override
    public String getName(final Object... params) {
        return params[0].toString() + ".json";
    }
}
