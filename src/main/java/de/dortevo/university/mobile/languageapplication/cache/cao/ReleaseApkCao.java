/*
 * Names cached release APK files under cached.requests/releaseapk, using the first param verbatim
 * as the file name with no suffix added; writing and paths come from the base class.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import org.jalvavo.instancefactory.Fi;

public class ReleaseApkCao extends BaseCacheRequestCao {
    public ReleaseApkCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public ReleaseApkCao() {
        this(Fi.get(AssetsCao.class));
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "releaseapk";
    }

    @Override
    public String getName(final Object... params) {
        return params[0].toString();
    }
}
