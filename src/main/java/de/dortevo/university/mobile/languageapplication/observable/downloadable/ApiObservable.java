/*
 * Wraps the remote downloadables request in a Maybe that runs on the RxJava io scheduler, so the
 * blocking call happens off the subscribing thread and only when someone subscribes.
 */
package de.dortevo.university.mobile.languageapplication.observable.downloadable;

import de.dortevo.university.mobile.languageapplication.api.rao.DownloadableRao;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final DownloadableRao downloadableRao;

    public ApiObservable(final DownloadableRao downloadableRao) {
        this.downloadableRao = downloadableRao;
    }

    public ApiObservable() {
        this(Fi.get(DownloadableRao.class));
    }

    public Maybe<List<Downloadable>> fetchAll(final String apiEndpointDownloadables, final String language) {
        return Maybe.fromCallable(new Callable<List<Downloadable>>() {
            @Override
            public List<Downloadable> call() {
                // Any exception becomes null, and Maybe.fromCallable completes empty on null, so a
                // failed request reaches callers as an empty Maybe rather than an error.
                try {
                    return downloadableRao.fetchAll(apiEndpointDownloadables, language);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
