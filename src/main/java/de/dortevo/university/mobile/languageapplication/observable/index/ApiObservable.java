/*
 * Wraps the blocking index request of IndexRao in a Maybe that runs on the RxJava io scheduler
 * once it is subscribed to.
 */
package de.dortevo.university.mobile.languageapplication.observable.index;

import de.dortevo.university.mobile.languageapplication.api.rao.IndexRao;
import de.dortevo.university.mobile.languageapplication.data.entity.index.SubjectIndex;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final IndexRao indexRao;

    public ApiObservable(final IndexRao chapterRao) {
        this.indexRao = chapterRao;
    }

    public ApiObservable() {
        this(Fi.get(IndexRao.class));
    }

    public Maybe<List<SubjectIndex>> fetchAll(
            final String apiEndpointChapters,
            final String language
    ) {
        return Maybe
                .fromCallable(new Callable<List<SubjectIndex>>() {
                    @Override
                    public List<SubjectIndex> call() {
                        // Any exception becomes null, and Maybe.fromCallable completes empty on a
                        // null result. A failed request therefore looks the same as an absent
                        // index, and IndexObservable relies on that emptiness to fall back to the
                        // cache.
                        try {
                            return indexRao.fetchAll(apiEndpointChapters, language);
                        } catch(Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
