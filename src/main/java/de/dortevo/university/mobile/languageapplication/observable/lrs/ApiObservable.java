/*
 * Wraps LrsRao.upload in a lazy Maybe that runs on the io scheduler when subscribed.
 */
package de.dortevo.university.mobile.languageapplication.observable.lrs;

import de.dortevo.university.mobile.languageapplication.api.rao.LrsRao;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsUploadResult;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final LrsRao lrsRao;

    public ApiObservable(final LrsRao lrsRao) {
        this.lrsRao = lrsRao;
    }

    public ApiObservable() {
        this(
            Fi.get(LrsRao.class)
        );
    }

    /**
     * No exception handling here, unlike the language API wrapper: a thrown exception reaches the
     * subscriber as an error, and a null result completes empty. Each subscription uploads again.
     */
    public Maybe<LrsUploadResult> upload(final LrsProgress lrsProgress) {
        return Maybe.<LrsUploadResult>fromCallable(new Callable<LrsUploadResult>() {
            @Override
            public LrsUploadResult call() {
                return lrsRao.upload(lrsProgress);
            }
        }).subscribeOn(Schedulers.io());
    }
}
