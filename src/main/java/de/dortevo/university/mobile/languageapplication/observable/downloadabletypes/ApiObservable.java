/*
 * Wraps the blocking DownloadableTypesRao call in an RxJava Maybe that runs on the io scheduler
 * once subscribed. Any exception from the call is swallowed, so a failed request reaches
 * subscribers as an empty Maybe rather than an error.
 */
package de.dortevo.university.mobile.languageapplication.observable.downloadabletypes;

import de.dortevo.university.mobile.languageapplication.api.rao.DownloadableTypesRao;
import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {

    private final DownloadableTypesRao downloadableTypesRao;

    public ApiObservable(final DownloadableTypesRao downloadableTypesRao) {
        this.downloadableTypesRao = downloadableTypesRao;
    }

    public ApiObservable() {
        this(
                Fi.get(DownloadableTypesRao.class)
        );
    }

    /**
     * Nothing is requested until subscription, and each subscriber triggers its own call to the
     * given endpoint.
     */
    public Maybe<List<DownloadableType>> fetchAll(final String apiEndpoint) {
        return Maybe.fromCallable(new Callable<List<DownloadableType>>() {
            @Override
            public List<DownloadableType> call() {
                try {
                    return downloadableTypesRao.fetchAll(apiEndpoint);
                } catch (Exception e) {
                    // Maybe.fromCallable completes empty on a null result, so a thrown exception
                    // and a null list from the RAO look the same downstream.
                    return null;
                }
            }
        })
                .subscribeOn(Schedulers.io());
    }

}
