/*
 * Names cached avatar offline bundle files under cached.requests/avatarofflinebundle, using the
 * first param verbatim as the file name with no .json suffix added; storing goes through the
 * inherited cache method.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import org.jalvavo.instancefactory.Fi;

public class AvatarOfflineBundleCao extends BaseCacheRequestCao {
    public AvatarOfflineBundleCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public AvatarOfflineBundleCao() {
        this(Fi.get(AssetsCao.class));
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "avatarofflinebundle";
    }

    @Override
    public String getName(final Object... params) {
        return params[0].toString();
    }
}
