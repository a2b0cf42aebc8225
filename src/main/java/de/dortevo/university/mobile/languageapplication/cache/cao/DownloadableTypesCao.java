/*
 * Caches the downloadable type list under cached.requests/downloadabletypes and reads it back.
 * getName returns all.json for any params, so every cache call overwrites the same file, and
 * fetchAll reads only that file.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.api.map.DownloadableTypeParser;
import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.jalvavo.instancefactory.Fi;

public class DownloadableTypesCao extends BaseCacheRequestCao {
    public DownloadableTypesCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public DownloadableTypesCao() {
        this(Fi.get(AssetsCao.class));
    }

    public List<DownloadableType> fetchAll() throws JSONException {
        List<DownloadableType> downloadableTypes = new ArrayList<DownloadableType>();

        // getFolderPath gives the same absolute folder that cache writes into.
        File folder = new File(getFolderPath());
        DownloadableTypeParser downloadableTypeParser = new DownloadableTypeParser();
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                if (!file.getName().equals("all.json")) {
                    continue;
                }
                String downloadableTypesString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                // The file holds a bare JSON array, not an object. A malformed file makes fetchAll
                // throw JSONException, since nothing here catches it.
                JSONArray downloadableTypesJSONArray = new JSONArray(downloadableTypesString);

                // The parser turns the whole array into a list at once, unlike the per-entry loops
                // in the other caches.
                List<DownloadableType> currentDownloadableTypes = downloadableTypeParser.parse(downloadableTypesJSONArray);
                downloadableTypes.addAll(currentDownloadableTypes);
            }
        }
        return downloadableTypes;
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "downloadabletypes";
    }

    @Override
    public String getName(final Object... params) {
        return "all.json";
    }
}
