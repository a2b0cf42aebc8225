/*
 * Names cached content unit files under cached.requests/contentunit as <first param>.json, for
 * example 12.json for params (12); the class has no read method of its own.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import org.jalvavo.instancefactory.Fi;

public class ContentUnitCao extends BaseCacheRequestCao {
    public ContentUnitCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public ContentUnitCao() {
        this(Fi.get(AssetsCao.class));
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "contentunit";
    }

    @Override
    public String getName(final Object... params) {
        return params[0].toString() + ".json";
    }
}
