/*
 * Shared base for the request caches: subclasses supply a folder name and a file name, and this
 * class joins them under cached.requests in the files directory of assetsCao and writes response
 * text there as UTF-8.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import java.nio.charset.Charset;

public abstract class BaseCacheRequestCao {
    protected final AssetsCao assetsCao;

    public BaseCacheRequestCao(final AssetsCao assetsCao) {
        super();
        this.assetsCao = assetsCao;
    }

    public void cache(final String data) {
        // Passes no params, so getName sees an empty array; subclasses such as LanguageCao map
        // that to all.json.
        cache(data, new Object[] {});
    }

    public void cache(final String data, final Object... params) {
        try {
            // Any exception while building the name or storing is caught and dropped, so cache
            // never throws to its caller.
            assetsCao.storeAssetAsFile("/cached.requests/" + getRelativePath(params), getName(params), data, Charset.forName("UTF-8"));
        } catch (Exception e) {

        }
    }

    public abstract String getRelativePath(final Object[] params);

    public abstract String getName(final Object... params);

    public String getFolderPath() {
        return getFolderPath(new Object[] {});
    }

    public String getFolderPath(final Object[] params) {
        // This is the absolute form of the path that getCachedFolderRelativePath returns relative
        // to the files directory.
        return assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath(params);
    }

    public String getCachedFolderRelativePath(final Object... params) {
        return "/cached.requests/" + getRelativePath(params);
    }
}
