/*
 * Exposes the cached slideshow types as a lazy Maybe run on the IO scheduler. Like the remote
 * wrapper, it turns any failure reading the cache into an empty completion, so
 * SlideshowTypeObservable.fromCache then emits nothing at all.
 */
package de.dortevo.university.mobile.languageapplication.observable.slideshowtype;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.cache.cao.SlideshowTypeCao;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {
    @NonNull private final SlideshowTypeCao slideshowTypeCao;

    public CacheObservable(@NonNull final SlideshowTypeCao slideshowTypeCao) {
        this.slideshowTypeCao = slideshowTypeCao;
    }

    public CacheObservable() {
        this(
            Fi.get(SlideshowTypeCao.class)
        );
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<List<SlideshowType>> fetchAll() {
        return Maybe.
            fromCallable(new Callable<List<SlideshowType>>() {
                @Override
                public List<SlideshowType> call() {
                    try {
                        return slideshowTypeCao.fetchAll();
                    } catch (Exception e) {
                        // Returning null makes the Maybe complete empty, so subscribers cannot
                        // tell a failed cache read from one that found nothing.
                        return null;
                    }
                }
            }).
            subscribeOn(Schedulers.io());
    }
}
