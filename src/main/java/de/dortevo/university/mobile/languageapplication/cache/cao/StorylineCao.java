/*
 * Names cached storyline responses as <first argument>.json inside the storyline folder; getName
 * needs at least one argument, and an empty call throws ArrayIndexOutOfBoundsException.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import org.jalvavo.instancefactory.Fi;

public class StorylineCao extends BaseCacheRequestCao {

    public StorylineCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }
    public StorylineCao() {
        this(Fi.get(AssetsCao.class));
    }

    @Override
    public String getRelativePath(Object... arguments) {
        return "storyline";
    }

    @Override
    public String getName(Object... arguments) {
        return arguments[0].toString() + ".json";
    }

}
