/*
 * Names cached consumer kit wrapper files under cached.requests/consumerkitwrapper from the first
 * param as given, with no .json suffix; there is no read method, only the inherited write and path
 * helpers.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import org.jalvavo.instancefactory.Fi;

public class ConsumerKitWrapperCao extends BaseCacheRequestCao {
    public ConsumerKitWrapperCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public ConsumerKitWrapperCao() {
        this(Fi.get(AssetsCao.class));
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "consumerkitwrapper";
    }

    @Override
    public String getName(final Object... params) {
        return params[0].toString();
    }
}
