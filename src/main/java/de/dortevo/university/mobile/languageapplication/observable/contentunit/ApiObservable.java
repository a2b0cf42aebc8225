/*
 * Wraps four ContentUnitRao calls as Maybe sources that run on RxJava's io scheduler when
 * subscribed. Each call catches any Exception and returns null instead. Maybe.fromCallable turns a
 * null into an empty completion. A failed request and an absent result therefore look the same to
 * callers: an empty Maybe rather than an error.
 */
package de.dortevo.university.mobile.languageapplication.observable.contentunit;

import de.dortevo.university.mobile.languageapplication.api.rao.ContentUnitRao;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final ContentUnitRao                                    contentUnitRao;

    public ApiObservable(
            final ContentUnitRao contentUnitRao
    ) {
        this.contentUnitRao = contentUnitRao;
    }

    /**
     * Resolves the ContentUnitRao through Fi.get.
     */
    public ApiObservable() {
        this(
                Fi.get(ContentUnitRao.class)
        );
    }

    /**
     * Takes chapterId before contentUnitId. ContentUnitObservable's private fetch takes them the
     * other way round, so keep the order in mind when calling. chapterId is a boxed Long, so a
     * null is forwarded to the RAO as is.
     */
    public Maybe<ContentUnit> fetch(
            final String apiEndpointContentUnit,
            final Long chapterId,
            final long contentUnitId
    ) {
        return Maybe.fromCallable(
                new Callable<ContentUnit>() {
                    @Override
                    public ContentUnit call() {
                        try {
                            return contentUnitRao.fetch(
                                    apiEndpointContentUnit,
                                    chapterId,
                                    contentUnitId
                            );
                        } catch (Exception e) {
                            // Returning null makes the Maybe complete empty.
                            // ContentUnitObservable.fetch then reports this as a
                            // ContentUnitUndefinedException, provided no local copy was found.
                            return null;
                        }
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Same pattern for the unfiltered variant, passing the user through to the RAO.
     */
    public Maybe<ContentUnitNoFilter> fetchRemote(
            final String apiEndpointContentUnit,
            final User user
    ) {
        return Maybe.fromCallable(
                new Callable<ContentUnitNoFilter>() {
                    @Override
                    public ContentUnitNoFilter call() {
                        try {
                            return contentUnitRao.fetchRemote(
                                    apiEndpointContentUnit,
                                    user
                            );
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Same pattern again, for the raw unit requested on behalf of the user.
     */
    public Maybe<ContentUnit> fetchRaw(
            final String apiEndpointContentUnit,
            final User user
    ) {
        return Maybe.fromCallable(
                new Callable<ContentUnit>() {
                    @Override
                    public ContentUnit call() {
                        try {
                            return contentUnitRao.fetchRaw(
                                    apiEndpointContentUnit,
                                    user
                            );
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * A false from the RAO is emitted as false; only an exception or a null result gives an empty
     * Maybe.
     */
    public Maybe<Boolean> visit(
            final String apiEndpointContentUnitVisit,
            final User user
    ) {
        return Maybe.fromCallable(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        try {
                            return contentUnitRao.visit(
                                    apiEndpointContentUnitVisit,
                                    user
                            );
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
        ).subscribeOn(Schedulers.io());
    }
}
