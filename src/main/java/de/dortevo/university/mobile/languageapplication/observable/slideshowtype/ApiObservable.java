/*
 * Wraps the remote slideshow-type request in a lazy RxJava Maybe that runs on the IO scheduler
 * when subscribed. A failed request becomes an empty result instead of an error. Callers therefore
 * see either a list or completion without a value, and must read empty as no remote data.
 */
package de.dortevo.university.mobile.languageapplication.observable.slideshowtype;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.api.rao.SlideshowTypeRao;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    @NonNull private final SlideshowTypeRao slideshowTypeRao;

    public ApiObservable(@NonNull final SlideshowTypeRao slideshowTypeRao) {
        this.slideshowTypeRao = slideshowTypeRao;
    }

    public ApiObservable() {
        this(
            Fi.get(SlideshowTypeRao.class)
        );
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<List<SlideshowType>> fetchAll(
        @NonNull final String apiEndpointSlideshowTypes,
        @NonNull final User user,
        @NonNull final List<Long> slideshowIds
    ) {
        // Nothing is requested until subscription, and each new subscriber repeats the request on
        // an IO thread.
        return Maybe.
            fromCallable(new Callable<List<SlideshowType>>() {
                @Override
                public List<SlideshowType> call() {
                    try {
                        return slideshowTypeRao.fetchAll(
                            apiEndpointSlideshowTypes,
                            user,
                            slideshowIds
                        );
                    } catch (Exception e) {
                        // fromCallable treats a null return as completion without a value. Any
                        // exception from the request therefore ends the Maybe empty, the same as a
                        // null list, instead of signalling onError.
                        return null;
                    }
                }
            }).
            subscribeOn(Schedulers.io());
    }
}
