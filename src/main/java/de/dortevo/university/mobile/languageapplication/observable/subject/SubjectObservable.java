/*
 * Serves subject data from three tiers: a per-instance map, a local data store (dataObservable)
 * and a remote API (apiObservable), plus deletion and import from a cache. Most public methods
 * first resolve ApiEndpoints, expand one of its HAL links with Hal.safe and the query values, and
 * pass the resulting string to a private overload that builds the actual Maybe chain. The read
 * chains join sources with Maybe.concat, filter each result and take firstElement, so the first
 * acceptable source wins and later sources are never subscribed. Remote results are written back
 * to the store without waiting, and an empty outcome is turned into a specific exception through
 * doOnEvent.
 */
package de.dortevo.university.mobile.languageapplication.observable.subject;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterTestPair;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectChildrenUpdatedAtPair;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectTestPair;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ChapterTestPairsUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.SubjectTestPairsUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.SubjectsUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

/**
 * Every method returns a lazy Maybe, so no lookup, store write or map update happens until the
 * caller subscribes.
 */
public class SubjectObservable {
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final CacheObservable cacheObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;

    /**
     * Keyed by subject id. fetch reads it, fetch and fetchRemote fill it, and delete removes from
     * it. It is a plain HashMap and lives as long as this instance.
     */
    private final Map<Long, Subject> inMemory;

    public SubjectObservable(
            ApiObservable apiObservable,
            DataObservable dataObservable,
            CacheObservable cacheObservable,
            ApiEndpointsObservable apiEndpointsObservable
    ) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.cacheObservable = cacheObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;

        this.inMemory = new HashMap<>();
    }

    /**
     * Obtains each of the four collaborators by calling Fi.get with its class.
     */
    public SubjectObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(CacheObservable.class),
                Fi.get(ApiEndpointsObservable.class)
        );
    }

    /**
     * If the endpoint lookup completes empty, flatMap completes empty as well and no
     * SubjectsUndefinedException is raised, because that check lives only in the inner chain.
     */
    public Maybe<List<Subject>> fetchAll() {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<List<Subject>>>() {
            @Override
            public MaybeSource<List<Subject>> apply(ApiEndpoints apiEndpoints) {
                // The subjects link is expanded with platformType LANGUAGES, so the remote list is
                // narrowed to that platform type.
                return fetchAll(
                        Hal.safe(
                                apiEndpoints.subjects,
                                new HashMap<String, Object>() {{
                                    put("platformType", "LANGUAGES");
                                }}
                        )
                );
            }
        });
    }

    private Maybe<List<Subject>> fetchAll(String apiEndpointSubjects) {
        // The same Maybe is used twice: first at the head of the concat, and again after the
        // filter as an unfiltered fallback.
        Maybe<List<Subject>> dataMaybe = dataObservable.fetchAll();

        // Local data is tried before the network. The remote call is subscribed only when the
        // local list is rejected by the filter. If the remote call errors, the error passes
        // through the filter and ends the chain, and the local fallback is not used.
        return Maybe.concat(dataMaybe, apiObservable.fetchAll(apiEndpointSubjects).doOnSuccess(new Consumer<List<Subject>>() {
                    @Override
                    public void accept(final List<Subject> subjects) throws Throwable {
                        // Fire-and-forget write-back: it runs before the list moves downstream,
                        // store failures are swallowed by onErrorComplete, and the returned
                        // Disposable is dropped.
                        dataObservable
                                .storeAll(subjects)
                                .onErrorComplete()
                                .subscribe();
                    }
                }))
                .filter(new Predicate<List<Subject>>() {
                    @Override
                    public boolean test(final List<Subject> subjects) throws Throwable {
                        // Only the first subject's isUpToDate decides for the whole list, and an
                        // empty list is always rejected. For example, local [A stale, B fresh] is
                        // rejected and the API is called; if the API returns [], the concatWith
                        // fallback re-reads local and emits [A, B] unfiltered.
                        return subjects.size() > 0 && subjects.get(0).isUpToDate();
                    }
                })
                .concatWith(dataMaybe)
                .firstElement()
                .doOnEvent(new BiConsumer<List<Subject>, Throwable>() {
                    @Override
                    public void accept(final List<Subject> subjects, final Throwable throwable) throws SubjectsUndefinedException {
                        // subjects is null when the chain completes empty, which then becomes an
                        // error. It is also null on an upstream error, where RxJava combines the
                        // original error and this one into a CompositeException.
                        if (subjects == null) {
                            throw new SubjectsUndefinedException();
                        }
                    }
                });
    }

    /**
     * Returns the store's list directly, with no freshness filter, no API call and no
     * empty-to-error conversion.
     */
    public Maybe<List<Subject>> fetchAllLocal() {
        return dataObservable.fetchAll();
    }

    /**
     * Uses the same platformType query as fetchAll, but always goes to the network and does not
     * write the result to the store or the map.
     */
    public Maybe<List<Subject>> fetchAllRemote() {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<List<Subject>>>() {
            @Override
            public MaybeSource<List<Subject>> apply(ApiEndpoints apiEndpoints) {
                return fetchAllRemote(
                        Hal.safe(
                                apiEndpoints.subjects,
                                new HashMap<String, Object>() {{
                                    put("platformType", "LANGUAGES");
                                }}
                        )
                );
            }
        });
    }

    private Maybe<List<Subject>> fetchAllRemote(String apiEndpointSubjects) {
        return apiObservable.fetchAll(apiEndpointSubjects);
    }

    /**
     * The subjects link is expanded without platformType, and the user is passed through to the
     * API call, so this list is not narrowed the way fetchAll is.
     */
    public Maybe<List<SubjectNoFilter>> fetchAllNoFilterRemote(final User user) {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<List<SubjectNoFilter>>>() {
            @Override
            public MaybeSource<List<SubjectNoFilter>> apply(ApiEndpoints apiEndpoints) {
                return fetchAllNoFilterRemote(
                        Hal.safe(
                                apiEndpoints.subjects
                        ), user
                );
            }
        });
    }

    private Maybe<List<SubjectNoFilter>> fetchAllNoFilterRemote(String apiEndpointSubjects, User user) {
        return apiObservable.fetchAllNoFilter(apiEndpointSubjects, user);
    }

    /**
     * Expands the single-subject link with the given id and goes straight to the API. There is no
     * caching, no store write and no exception when the result is empty.
     */
    public Maybe<SubjectNoFilter> fetchNoFilterRemote(final Long notPublishedSubjectId, final User user) {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<SubjectNoFilter>>() {
            @Override
            public MaybeSource<SubjectNoFilter> apply(ApiEndpoints apiEndpoints) {
                return fetchNoFilterRemote(
                        Hal.safe(
                                apiEndpoints.subject,
                                new HashMap<String, Object>() {{
                                    put("id", notPublishedSubjectId);
                                }}
                        ), user
                );
            }
        });
    }

    private Maybe<SubjectNoFilter> fetchNoFilterRemote(String apiEndpointSubjects, User user) {
        return apiObservable.fetchNoFilter(apiEndpointSubjects, user);
    }

    /**
     * Entry point for the tiered single-subject lookup; the id is used both in the link and as the
     * map and store key.
     */
    public Maybe<Subject> fetch(final long id) {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<Subject>>() {
            @Override
            public MaybeSource<Subject> apply(ApiEndpoints apiEndpoints) {
                return fetch(
                        Hal.safe(
                                apiEndpoints.subject,
                                new HashMap<String, Object>() {{
                                    put("id", id);
                                }}
                        ), id
                );
            }
        });
    }

    private Maybe<Subject> fetch(String apiEndpointSubject, final long id) {
        // Evaluated when fetch is called, not when the Maybe is subscribed. A subject added to or
        // removed from the map in between is not seen by this chain.
        Maybe<Subject> originMaybe = inMemory.containsKey(id) ? Maybe.just(inMemory.get(id)) : Maybe.empty();
        // A successful store read is copied into the map. This also happens when dbMaybe runs a
        // second time as the final fallback.
        Maybe<Subject> dbMaybe = dataObservable
                .fetch(id)
                .doOnSuccess(new Consumer<Subject>() {
                    @Override
                    public void accept(Subject subject) throws Throwable {
                        inMemory.put(id, subject);
                    }
                });
        // The order is map, then store, then API, and the first up-to-date subject wins. For
        // example, if the map holds a stale copy and the store holds a fresh one, the store copy
        // is emitted and cached, and the API is never called. If nothing up-to-date is found,
        // concatWith(dbMaybe) re-reads the store unfiltered.
        return Maybe.concat(originMaybe, dbMaybe, apiObservable.fetch(apiEndpointSubject, id).doOnSuccess(new Consumer<Subject>() {
                    @Override
                    public void accept(Subject subject) throws Throwable {
                        // The remote copy replaces the map entry before the store write starts, so
                        // later fetch calls get it from memory.
                        inMemory.put(id, subject);
                        dataObservable
                                .store(subject)
                                .onErrorComplete()
                                .subscribe();
                    }
                }))
                .filter(new Predicate<Subject>() {
                    @Override
                    public boolean test(Subject subject) throws Throwable {
                        // The same freshness check is applied to every tier, including the API
                        // result. A stale API result is dropped in favour of the unfiltered store
                        // fallback.
                        return subject.isUpToDate();
                    }
                })
                .concatWith(dbMaybe)
                .firstElement()
                .doOnEvent(new BiConsumer<Subject, Throwable>() {
                    @Override
                    public void accept(Subject subject, Throwable throwable) throws SubjectsUndefinedException {
                        // Turns an empty outcome, with no tier yielding anything and the store
                        // fallback also empty, into SubjectsUndefinedException.
                        if (subject == null) {
                            throw new SubjectsUndefinedException();
                        }
                    }
                });
    }

    /**
     * Bypasses the map, the store read and the freshness filter, but still refreshes both the map
     * and the store on success.
     */
    public Maybe<Subject> fetchRemote(final long id) {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<Subject>>() {
            @Override
            public MaybeSource<Subject> apply(ApiEndpoints apiEndpoints) {
                return fetchRemote(
                        Hal.safe(
                                apiEndpoints.subject,
                                new HashMap<String, Object>() {{
                                    put("id", id);
                                }}
                        ), id
                );
            }
        });
    }

    private Maybe<Subject> fetchRemote(String apiEndpointSubject, final long id) {
        return apiObservable
                .fetch(apiEndpointSubject, id)
                .doOnSuccess(new Consumer<Subject>() {
                    @Override
                    public void accept(Subject subject) throws Throwable {
                        // As in fetch, the map is updated at once and the store write runs
                        // detached, with its errors discarded.
                        inMemory.put(id, subject);
                        dataObservable
                                .store(subject)
                                .onErrorComplete()
                                .subscribe();
                    }
                })
                .doOnEvent(new BiConsumer<Subject, Throwable>() {
                    @Override
                    public void accept(Subject subject, Throwable throwable) throws SubjectsUndefinedException {
                        // An empty API response becomes SubjectsUndefinedException here, since
                        // there is no local fallback in this path.
                        if (subject == null) {
                            throw new SubjectsUndefinedException();
                        }
                    }
                });
    }

    /**
     * Each link of user.preferences.subjectId must be non-null. Otherwise an error Maybe is
     * returned at once, without resolving endpoints.
     */
    public Maybe<Subject> fetchActiveFor(User user) {
        if (user != null && user.preferences != null && user.preferences.subjectId != null) {
            // The boxed subjectId is unboxed to long for fetch, and the lookup goes through the
            // full tiered path.
            return fetch(user.preferences.subjectId);
        } else {
            return Maybe.error(new SubjectsUndefinedException());
        }
    }

    public Maybe<List<SubjectTestPair>> fetchSubjectsTestIds(final String language) {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<List<SubjectTestPair>>>() {
            @Override
            public MaybeSource<List<SubjectTestPair>> apply(ApiEndpoints apiEndpoints) {
                return fetchSubjectsTestIds(
                        Hal.safe(
                                apiEndpoints.subjectsTestIds,
                                new HashMap<String, Object>() {{
                                    // The link takes the language code and a fixed chapterIndex of
                                    // 11; language is also passed on for the local query.
                                    put("languageCode", language);
                                    put("chapterIndex", 11);
                                }}
                        ), language
                );
            }
        });
    }

    /**
     * Here the API is tried first and the store second, the reverse of fetchAll. Remote results
     * are not written back. The store is used only when the API completes empty or returns an
     * empty list; an API error ends the chain instead.
     */
    private Maybe<List<SubjectTestPair>> fetchSubjectsTestIds(String apiEndpointSubjectsTestIds, String language) {
        Maybe<List<SubjectTestPair>> dataMaybe = dataObservable.fetchSubjectsTestIds(language);

        return Maybe.concat(apiObservable.fetchSubjectsTestIds(apiEndpointSubjectsTestIds), dataMaybe)
                .filter(new Predicate<List<SubjectTestPair>>() {
                    @Override
                    public boolean test(final List<SubjectTestPair> subjectTestPairs) throws Throwable {
                        // Only an empty list is rejected; there is no freshness check in this
                        // path.
                        return subjectTestPairs.size() > 0;
                    }
                })
                .firstElement()
                .doOnEvent(new BiConsumer<List<SubjectTestPair>, Throwable>() {
                    @Override
                    public void accept(final List<SubjectTestPair> subjectTestPairs, final Throwable throwable) throws SubjectTestPairsUndefinedException {
                        // Reached with null when both sources fail to give a non-empty list, or on
                        // an error, which RxJava then wraps together with this exception.
                        if (subjectTestPairs == null) {
                            throw new SubjectTestPairsUndefinedException();
                        }
                    }
                });
    }

    public Maybe<List<ChapterTestPair>> fetchSubjectTestIds(final long id) {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<List<ChapterTestPair>>>() {
            @Override
            public MaybeSource<List<ChapterTestPair>> apply(ApiEndpoints apiEndpoints) {
                return fetchSubjectTestIds(
                        Hal.safe(
                                apiEndpoints.subjectTestIds,
                                new HashMap<String, Object>() {{
                                    put("id", id);
                                }}
                        ), id
                );
            }
        });
    }

    /**
     * Same API-then-store order and empty-list rule as fetchSubjectsTestIds, keyed by subject id
     * instead of language.
     */
    private Maybe<List<ChapterTestPair>> fetchSubjectTestIds(String apiEndpointSubjectTestIds, long id) {
        Maybe<List<ChapterTestPair>> dataMaybe = dataObservable.fetchSubjectTestIds(id);

        return Maybe.concat(apiObservable.fetchSubjectTestIds(apiEndpointSubjectTestIds), dataMaybe)
                .filter(new Predicate<List<ChapterTestPair>>() {
                    @Override
                    public boolean test(final List<ChapterTestPair> chapterTestPairs) throws Throwable {
                        return chapterTestPairs.size() > 0;
                    }
                })
                .firstElement()
                .doOnEvent(new BiConsumer<List<ChapterTestPair>, Throwable>() {
                    @Override
                    public void accept(final List<ChapterTestPair> chapterTestPairs, final Throwable throwable) throws ChapterTestPairsUndefinedException {
                        if (chapterTestPairs == null) {
                            // Raised when neither the API nor the store yields a non-empty chapter
                            // list, or alongside an upstream error.
                            throw new ChapterTestPairsUndefinedException();
                        }
                    }
                });
    }

    /**
     * The language code goes into the link; the result comes only from the API.
     */
    public Maybe<List<SubjectChildrenUpdatedAtPair>> fetchSubjectsChildrenUpdatedAt(final String language) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<SubjectChildrenUpdatedAtPair>>>() {
                    @Override
                    public MaybeSource<List<SubjectChildrenUpdatedAtPair>> apply(ApiEndpoints apiEndpoints) {
                        return fetchSubjectsChildrenUpdatedAt(
                                Hal.safe(
                                        apiEndpoints.subjectsChildrenUpdatedAt,
                                        new HashMap<String, Object>() {{
                                            put("languageCode", language);
                                        }}
                                ), language
                        );
                    }
                });
    }

    /**
     * The language parameter is not read here, and the call goes straight to the API with no local
     * fallback, no write-back and no empty-to-error conversion.
     */
    private Maybe<List<SubjectChildrenUpdatedAtPair>> fetchSubjectsChildrenUpdatedAt(
            String apiEndpointSubjectTestIds,
            String language
    ) {
        return apiObservable.fetchSubjectsChildrenUpdatedAt(apiEndpointSubjectTestIds);
    }

    /**
     * Deletions run one after another in list order. A delete that completes empty is just left
     * out of the result, and an error stops the remaining deletions. An empty input list yields a
     * Maybe of an empty list.
     */
    public Maybe<List<Subject>> deleteFiltered(final List<Subject> subjectsToDelete) {
        List<Maybe<Subject>> deleteMaybes = new ArrayList<>();
        for (Subject subjectToDelete : subjectsToDelete) {
            deleteMaybes.add(delete(subjectToDelete));
        }

        return Maybe.concat(deleteMaybes)
                .toList()
                .toMaybe();
    }

    /**
     * The map entry is removed only after the store delete emits a subject. If the store delete
     * completes empty or fails, the cached copy stays in the map.
     */
    public Maybe<Subject> delete(final Subject subject) {
        return dataObservable
                .delete(subject)
                .flatMap(new Function<Subject, MaybeSource<Subject>>() {
                    @Override
                    public MaybeSource<Subject> apply(Subject subject) {
                        // Removes the map entry by the id of the subject emitted by the store
                        // delete, which here shadows the method argument.
                        inMemory.remove(subject.id);

                        return Maybe.just(subject);
                    }
                });
    }

    /**
     * Copies every cached subject into the store, one after another. The result is the list of
     * subjects the store emitted, and the in-memory map is not touched.
     */
    public Maybe<List<Subject>> fromCache() {
        return cacheObservable
                .fetchAll()
                .flatMap(new Function<List<Subject>, MaybeSource<List<Subject>>>() {
                    @Override
                    public MaybeSource<List<Subject>> apply(List<Subject> cachedSubjects) {
                        List<Maybe<Subject>> deleteMaybes = new ArrayList<>();
                        for (Subject cachedSubject : cachedSubjects) {
                            deleteMaybes.add(dataObservable.store(cachedSubject));
                        }

                        // An empty cache list gives an empty result list. A failed store call ends
                        // the copy and skips any remaining subjects.
                        return Maybe.concat(deleteMaybes)
                                .toList()
                                .toMaybe();
                    }
                });
    }

    /**
     * Delegates straight to the store; the in-memory map is not changed, so subjects already held
     * there are still served by fetch.
     */
    public Maybe<Boolean> resetUpdatedAt() {
        return dataObservable.resetUpdatedAt();
    }
}
