/*
 * Fetches chapters from the remote API through ChapterRao, wrapping each call in a Maybe that
 * starts only on subscription and runs on the RxJava IO scheduler. Every method catches any
 * Exception from the RAO and returns null, which fromCallable turns into an empty completion. A
 * caller therefore sees a failed request and a null result the same way, and never gets onError
 * for an Exception.
 */
package de.dortevo.university.mobile.languageapplication.observable.chapter;

import de.dortevo.university.mobile.languageapplication.api.rao.ChapterRao;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final ChapterRao chapterRao;

    public ApiObservable(final ChapterRao chapterRao) {
        this.chapterRao = chapterRao;
    }

    public ApiObservable() {
        this(Fi.get(ChapterRao.class));
    }

    /**
     * Passes the endpoint string and subject id through unchanged. A returned list is emitted as
     * is, even when empty, while a null list or any Exception gives an empty completion.
     */
    public Maybe<List<Chapter>> fetchAll(final String apiEndpointChapters, final long subjectId) {
        return Maybe
                .fromCallable(new Callable<List<Chapter>>() {
                    @Override
                    public List<Chapter> call() {
                        // Only Exception subclasses are caught here, so an Error thrown inside the
                        // RAO is not turned into an empty result.
                        try {
                            return chapterRao.fetchAll(apiEndpointChapters, subjectId);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Follows the same handling as fetchAll but is keyed by a User instead of a subject id, and it
     * yields ChapterNoFilter rows.
     */
    public Maybe<List<ChapterNoFilter>> fetchAllNoFilter(final String apiEndpointChapters, final User user) {
        return Maybe
                .fromCallable(new Callable<List<ChapterNoFilter>>() {
                    @Override
                    public List<ChapterNoFilter> call() {
                        try {
                            return chapterRao.fetchAllNoFilter(apiEndpointChapters, user);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Single-chapter counterpart of fetchAllNoFilter. An empty completion means either the RAO
     * returned no chapter or the call failed.
     */
    public Maybe<ChapterNoFilter> fetchNoFilter(final String apiEndpointChapter, final User user) {
        return Maybe
                .fromCallable(new Callable<ChapterNoFilter>() {
                    @Override
                    public ChapterNoFilter call() {
                        try {
                            return chapterRao.fetchNoFilter(apiEndpointChapter, user);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Looks up one Chapter by id at the given endpoint, and completes empty when the RAO returns
     * null or throws.
     */
    public Maybe<Chapter> fetch(final String apiEndpointChapter, final long id) {
        return Maybe
                .fromCallable(new Callable<Chapter>() {
                    @Override
                    public Chapter call() {
                        try {
                            return chapterRao.fetch(apiEndpointChapter, id);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Takes its own endpoint and a User. As with every method here, a failed request completes
     * empty rather than erroring, so callers must treat empty as possibly failed.
     */
    public Maybe<Chapter> fetchLatest(final String apiEndpointLatestChapter, final User user) {
        return Maybe
                .fromCallable(new Callable<Chapter>() {
                    @Override
                    public Chapter call() {
                        try {
                            return chapterRao.fetchLatest(apiEndpointLatestChapter, user);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
