/*
 * Supplies the content URL of the locally stored avatar offline bundle, under the type
 * avatarOfflineBundle, so that Cleaner can label that downloaded file.
 */
package de.dortevo.university.mobile.languageapplication.cleanup;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.Arrays;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class AvatarOfflineBundleMapBuilder implements PathMapBuildable {

    private final AvatarOfflineBundleObservable avatarOfflineBundleObservable;

    public AvatarOfflineBundleMapBuilder(final AvatarOfflineBundleObservable avatarOfflineBundleObservable) {
        this.avatarOfflineBundleObservable = avatarOfflineBundleObservable;
    }
    public AvatarOfflineBundleMapBuilder() {
        this(Fi.get(AvatarOfflineBundleObservable.class));
    }

    @Override
    public String getType() {
        return "avatarOfflineBundle";
    }

    @Override
    public Maybe<List<String>> generate() {
        // When a bundle is emitted, the result is a one-element list. When none is emitted the
        // Maybe stays empty, and any error is replaced with empty. In both of these cases Cleaner
        // records nothing for this type, and the bundle's file is labelled undefined unless
        // another type lists it.
        return avatarOfflineBundleObservable
                .fetchLocalAvatarOfflineBundle()
                .flatMap(new Function<AvatarOfflineBundle, MaybeSource<List<String>>>() {
                    @Override
                    public MaybeSource<List<String>> apply(AvatarOfflineBundle avatarOfflineBundle) {
                        return Maybe.just(Arrays.asList(
                                avatarOfflineBundle.contentUrl
                        ));
                    }
                })
                .onErrorResumeWith(Maybe.empty());
    }

}
