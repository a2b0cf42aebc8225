/*
 * Lists the content URLs of the assets fetched for the IMAGE kind, tagged with the type image, for
 * Cleaner's labelling of local files. Cleaner appends these paths to the same image list that
 * ChapterImageMapBuilder fills, so the two sources are not told apart.
 */
package de.dortevo.university.mobile.languageapplication.cleanup;

import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class AssetImageMapBuilder implements PathMapBuildable {

    private final AssetsObservable assetsObservable;

    public AssetImageMapBuilder(final AssetsObservable assetsObservable) {
        this.assetsObservable = assetsObservable;
    }
    public AssetImageMapBuilder() {
        this(Fi.get(AssetsObservable.class));
    }

    @Override
    public String getType() {
        return "image";
    }

    @Override
    public Maybe<List<String>> generate() {
        // Any fetch error turns into an empty Maybe, so Cleaner adds no paths from this builder
        // rather than failing. URLs keep the order of the fetched assets.
        return assetsObservable
                .fetchAssetDataFromData("IMAGE")
                .flatMap(new Function<List<Asset>, MaybeSource<List<String>>>() {
                    @Override
                    public MaybeSource<List<String>> apply(List<Asset> assets) {
                        final List<String> urls = new ArrayList<>();
                        for (Asset asset: assets) {
                            urls.add(asset.contentUrl);
                        }
                        return Maybe.just(urls);
                    }
                })
                .onErrorResumeWith(Maybe.empty());
    }

}
