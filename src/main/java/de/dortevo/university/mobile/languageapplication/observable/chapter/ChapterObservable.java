/*
 * Loads the chapters of a language course and answers questions about them, drawing on a remote
 * API, a local data store, a cache source and on-disk content assets through RxJava Maybe chains.
 * Each public remote lookup first fetches the API endpoints and builds the concrete address from
 * an endpoint template plus ids through Hal.safe. It then hands that address to a private overload
 * that does the actual work. The combined lookups try stored data that passes a freshness check,
 * then the API result after it has been stored, and finally stored data again. A per-subject map
 * keeps the latest chapter in memory across calls until resetLatest clears it, while the offline,
 * delete and size methods walk a chapter's content units and query the asset store by each unit's
 * zipped content URL.
 */
package de.dortevo.university.mobile.languageapplication.observable.chapter;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ChapterUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ChaptersUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class ChapterObservable {
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final CacheObservable cacheObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final AssetsObservable assetsObservable;
    /**
     * In-memory latest chapter per subject id. fetchLatest writes it from the store or the API,
     * and storeLatest writes it directly. fetchLatest reads it first and resetLatest empties it.
     * Nothing else expires an entry.
     */
    private final Map<Long, Chapter> latestChapter;

    public ChapterObservable(final ApiObservable apiObservable,
                             final DataObservable dataObservable,
                             final CacheObservable cacheObservable,
                             final ApiEndpointsObservable apiEndpointsObservable,
                             final AssetsObservable assetsObservable) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.cacheObservable = cacheObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.assetsObservable = assetsObservable;

        // Starts empty, so the first fetchLatest for any subject has to go to the store or the
        // API.
        this.latestChapter = new HashMap<>();
    }

    /**
     * Resolves each of the five collaborators by class through Fi.get and passes them to the main
     * constructor, so both constructors leave the object in the same shape.
     */
    public ChapterObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(CacheObservable.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(AssetsObservable.class)
        );
    }

    /**
     * Builds the chapters address with the subject id and then runs the store-first lookup below.
     * If the endpoints Maybe yields nothing, flatMap never calls the inner lookup and the result
     * is simply empty.
     */
    public Maybe<List<Chapter>> fetchAll(final long subjectId) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<Chapter>>>() {
                    @Override
                    public MaybeSource<List<Chapter>> apply(final ApiEndpoints apiEndpoints) {
                        return fetchAll(
                                Hal.safe(
                                        apiEndpoints.chapters,
                                        new HashMap<String, Object>() {{
                                            put("id", subjectId);
                                        }}
                                ),
                                subjectId);
                    }
                });
    }

    private Maybe<List<Chapter>> fetchAll(final String apiEndpointChapters, final long subjectId) {
        // One Maybe used twice: once as the first candidate and again as the last fallback. The
        // second subscription happens only after the API list has gone through storeAll.
        Maybe fromData = dataObservable.fetchAll(subjectId);

        // Sources run one after another: stored chapters first, then the API list, which passes
        // through storeAll, so whatever storeAll emits is what competes next.
        return Maybe.concat(
                fromData,
                apiObservable.fetchAll(apiEndpointChapters, subjectId)
                        .flatMap(
                                new Function<List<Chapter>, MaybeSource<List<Chapter>>>() {
                                    @Override
                                    public MaybeSource<List<Chapter>> apply(final List<Chapter> chapters) {
                                        return dataObservable.storeAll(chapters);
                                    }
                                }
                        )
        )
                .filter(
                        new Predicate<List<Chapter>>() {
                            @Override
                            public boolean test(final List<Chapter> chapters) {
                                // Freshness of a whole list is judged from its first chapter
                                // alone, and an empty list is rejected before get(0) could throw.
                                // Example: stored [A stale, B] is dropped, so the API list is
                                // tried next. If that list is also stale, the stored list comes
                                // back through the unfiltered fallback that follows.
                                return  (chapters.size() > 0) &&
                                        (chapters.get(0).isUpToDate());
                            }
                        }
                )
                .concatWith(fromData)
                .firstElement()
                .doOnEvent(
                        new BiConsumer<List<Chapter>, Throwable>() {
                            @Override
                            public void accept(final List<Chapter> chapters, final Throwable e) throws ChaptersUndefinedException {
                                // doOnEvent also runs on completion (both arguments null) and on
                                // error (null list). An empty outcome therefore becomes a
                                // ChaptersUndefinedException error. The same happens when the
                                // unfiltered stored fallback is an empty list.
                                if (chapters == null || chapters.size() == 0) {
                                    throw new ChaptersUndefinedException();
                                }
                            }
                        }
                );
    }

    /**
     * Reads a subject's chapters only from the API for the given user. It skips the local store,
     * storing and the freshness filter. The empty check below still turns an empty completion or
     * an empty list into ChaptersUndefinedException.
     */
    public Maybe<List<ChapterNoFilter>> fetchAllNoFilterRemote(final long subjectId, final User user) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<ChapterNoFilter>>>() {
                    @Override
                    public MaybeSource<List<ChapterNoFilter>> apply(final ApiEndpoints apiEndpoints) {
                        return fetchAllNoFilterRemote(
                                Hal.safe(
                                        apiEndpoints.chapters,
                                        new HashMap<String, Object>() {{
                                            put("id", subjectId);
                                        }}
                                ),
                                user);
                    }
                })
                .doOnEvent(
                        new BiConsumer<List<ChapterNoFilter>, Throwable>() {
                            @Override
                            public void accept(final List<ChapterNoFilter> chapters, final Throwable e) throws ChaptersUndefinedException {
                                if (chapters == null || chapters.size() == 0) {
                                    throw new ChaptersUndefinedException();
                                }
                            }
                        }
                );
    }

    /**
     * Pass-through so the public method only has to build the address; the user goes to the API
     * call unchanged.
     */
    private Maybe<List<ChapterNoFilter>> fetchAllNoFilterRemote(final String apiEndpointChapters, final User user) {
        return apiObservable.fetchAllNoFilter(apiEndpointChapters, user);
    }

    /**
     * Single-chapter counterpart that fills the chapter template with the chapter id. It has no
     * empty check, so a missing chapter arrives as a plain empty Maybe rather than an error.
     */
    public Maybe<ChapterNoFilter> fetchNoFilterRemote(final long chapterId, final User user) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<ChapterNoFilter>>() {
                    @Override
                    public MaybeSource<ChapterNoFilter> apply(final ApiEndpoints apiEndpoints) {
                        return fetchNoFilterRemote(
                                Hal.safe(
                                        apiEndpoints.chapter,
                                        new HashMap<String, Object>() {{
                                            put("id", chapterId);
                                        }}
                                ),
                                user);
                    }
                });
    }

    private Maybe<ChapterNoFilter> fetchNoFilterRemote(final String apiEndpointChapter, final User user) {
        return apiObservable.fetchNoFilter(apiEndpointChapter, user);
    }

    /**
     * Same chapters template as fetchAll plus a detailed flag. The API list is returned as it
     * comes: not stored, not checked for freshness, not checked for emptiness.
     */
    public Maybe<List<Chapter>> fetchAllFromApi(final long subjectId) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<Chapter>>>() {
                    @Override
                    public MaybeSource<List<Chapter>> apply(final ApiEndpoints apiEndpoints) {
                        return fetchAllFromApi(
                                Hal.safe(
                                        apiEndpoints.chapters,
                                        new HashMap<String, Object>() {{
                                            put("id", subjectId);
                                            // This extra parameter is the only difference from the
                                            // address that fetchAll builds.
                                            put("detailed", true);
                                        }}
                                ),
                                subjectId);
                    }
                });
    }

    private Maybe<List<Chapter>> fetchAllFromApi(final String apiEndpointChapters, final long subjectId) {
        return apiObservable.fetchAll(apiEndpointChapters, subjectId);
    }

    /**
     * Every stored chapter across all subjects, with no API involvement.
     */
    public Maybe<List<Chapter>> fetchAllFromData() {
        return dataObservable.fetchAll();
    }

    /**
     * Stored chapters of one subject; the same source fetchAll tries first and last.
     */
    public Maybe<List<Chapter>> fetchAllFromData(final long subjectId) {
        return dataObservable.fetchAll(subjectId);
    }

    /**
     * Builds the single-chapter address from the id and runs the store-first lookup below.
     * availableOffline, partiallyAvailableOffline, deleteOffline and sizeOnDisk all start from
     * this method.
     */
    public Maybe<Chapter> fetch(final long id) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Chapter>>() {
                    @Override
                    public MaybeSource<Chapter> apply(final ApiEndpoints apiEndpoints) {
                        return fetch(
                                Hal.safe(
                                        apiEndpoints.chapter,
                                        new HashMap<String, Object>() {{
                                            put("id", id);
                                        }}
                                ),
                                id);
                    }
                });
    }

    private Maybe<Chapter> fetch(final String apiEndpointChapter, final long id) {
        // Used both as the first candidate and as the final fallback. The content-unit rule inside
        // it therefore applies to both reads of the store.
        Maybe fromData = dataObservable.fetch(id)
                .flatMap(new Function<Chapter, MaybeSource<Chapter>>() {
                    @Override
                    public MaybeSource<Chapter> apply(final Chapter chapter) {
                        // the stored chapter is only usable when every content unit has a remote update time
                        if (chapter.contentUnits != null && chapter.contentUnits.size() != 0) {
                            for (ContentUnit contentUnit : chapter.contentUnits) {
                                // A remote update time of 0 ms since the epoch counts as missing,
                                // and one such unit rejects the whole stored chapter. Example:
                                // unit times [t, 0] make this Maybe empty, so the API chapter is
                                // tried.
                                if (contentUnit.remoteUpdatedAt.getTime() == 0) {
                                    return Maybe.empty();
                                }
                            }

                            return Maybe.just(chapter);
                        }

                        // A stored chapter with null or no content units is never returned from
                        // the store, either first or as fallback. Only an up-to-date API copy can
                        // serve it.
                        return Maybe.empty();
                    }
                });


        // Order: qualifying stored chapter, then the API chapter after dataObservable.store, both
        // required to pass isUpToDate. Last comes the stored chapter again, without the freshness
        // check but still under the content-unit rule.
        return Maybe.concat(
                fromData,
                apiObservable.fetch(apiEndpointChapter, id)
                        .flatMap(
                                new Function<Chapter, MaybeSource<Chapter>>() {
                                    @Override
                                    public MaybeSource<Chapter> apply(final Chapter chapter) {
                                        return dataObservable.store(chapter);
                                    }
                                }
                        )
        )
                .filter(
                        new Predicate<Chapter>() {
                            @Override
                            public boolean test(final Chapter chapter) {
                                return chapter.isUpToDate();
                            }
                        }
                )
                .concatWith(fromData)
                .firstElement()
                .doOnEvent(
                        new BiConsumer<Chapter, Throwable>() {
                            @Override
                            public void accept(final Chapter chapter, final Throwable e) throws ChapterUndefinedException {
                                // A null chapter means every source came up empty, or an error
                                // arrived, which also passes null. Either way the outcome is
                                // reported as ChapterUndefinedException.
                                if (chapter == null) {
                                    throw new ChapterUndefinedException();
                                }
                            }
                        }
                );
    }

    /**
     * Direct API read of one chapter: no store lookup, no storing, no freshness filter and no
     * empty check.
     */
    public Maybe<Chapter> fetchFromApi(final long id) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Chapter>>() {
                    @Override
                    public MaybeSource<Chapter> apply(final ApiEndpoints apiEndpoints) {
                        return fetchFromApi(
                                Hal.safe(
                                        apiEndpoints.chapter,
                                        new HashMap<String, Object>() {{
                                            put("id", id);
                                        }}
                                ),
                                id);
                    }
                });
    }

    private Maybe<Chapter> fetchFromApi(final String apiEndpointChapter, final long id) {
        return apiObservable.fetch(apiEndpointChapter, id);
    }

    /**
     * Raw stored chapter, without the content-unit rule or freshness check that fetch applies.
     */
    public Maybe<Chapter> fetchFromData(final long id) {
        return dataObservable.fetch(id);
    }

    /**
     * Fills the latest-chapter template with the subject id. The user is not part of the address
     * and is only passed on to the API and store calls.
     */
    public Maybe<Chapter> fetchLatest(final User user, final Subject subject) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Chapter>>() {
                    @Override
                    public MaybeSource<Chapter> apply(final ApiEndpoints apiEndpoints) {
                        return fetchLatest(
                                Hal.safe(
                                        apiEndpoints.latestChapter,
                                        new HashMap<String, Object>() {{
                                            put("id", subject.id);
                                        }}
                                ),
                                user,
                                subject);
                    }
                });
    }

    private Maybe<Chapter> fetchLatest(final String apiEndpointLatestChapter, final User user, final Subject subject) {
        // The map is read when this overload runs, once the endpoints have arrived, not when the
        // result is subscribed again later. The containsKey check keeps a missing subject from
        // producing Maybe.just of null.
        Maybe fromCache = latestChapter.containsKey(subject.id) ? Maybe.just(latestChapter.get(subject.id)) : Maybe.empty();
        // Only assembled here. Placed last in the concat below, it is reached only after both the
        // map and the store have yielded nothing.
        Maybe latestFromApi = apiObservable.fetchLatest(apiEndpointLatestChapter, user)
                .flatMap(
                        new Function<Chapter, MaybeSource<Chapter>>() {
                            @Override
                            public MaybeSource<Chapter> apply(final Chapter chapter) {
                                // Only a chapter that dataObservable.exists passes on gets cached
                                // and recorded as latest. If exists yields nothing, the whole
                                // fetchLatest completes empty.
                                return dataObservable.exists(chapter);
                            }
                        }
                )
                .flatMap(
                        new Function<Chapter, MaybeSource<Chapter>>() {
                            @Override
                            public MaybeSource<Chapter> apply(final Chapter chapter) {
                                // The map is written before storeLatest runs, so the in-memory
                                // entry is set even while the store call is still pending.
                                latestChapter.put(subject.id, chapter);
                                return dataObservable.storeLatest(user, subject, chapter);
                            }
                        }
                );

        // Priority: in-memory entry, then the stored latest chapter for this user and subject,
        // then the API. The stored chapter is copied into the map so the next call skips the
        // store. firstElement returns the first chapter found, or completes empty.
        return Maybe.concat(
                fromCache,
                dataObservable.fetchLatest(user, subject)
                        .flatMap(
                                new Function<Chapter, MaybeSource<Chapter>>() {
                                    @Override
                                    public MaybeSource<Chapter> apply(final Chapter chapter) {
                                        latestChapter.put(subject.id, chapter);
                                        return Maybe.just(chapter);
                                    }
                                }
                        ),
                latestFromApi
        )
        .firstElement();
    }

    /**
     * Writes the map first, so later fetchLatest calls for this subject answer from memory. Then
     * it persists the chapter as latest for the user and subject.
     */
    public Maybe<Chapter> storeLatest(final User user, final Subject subject, final Chapter chapter) {
        latestChapter.put(subject.id, chapter);
        return dataObservable.storeLatest(user, subject, chapter);
    }

    /**
     * Drops every cached latest chapter, so the next fetchLatest per subject goes back to the
     * store and then the API. Stored latest chapters are left as they are.
     */
    public void resetLatest() {
        latestChapter.clear();
    }

    /**
     * Answers from the stored chapter alone, without going through fetch or the API source. A
     * chapter that was never stored gives false instead of an error.
     */
    public Maybe<Boolean> quickAvailableOffline(final long id) {
        // defaultIfEmpty turns the Maybe into a Single so that a missing chapter still reaches the
        // next step, and toMaybe returns to the Maybe chain.
        return dataObservable.fetch(id)
                .defaultIfEmpty(new Chapter(-1L, -1, -1L, "", "", "", null, null, new Date()))
                .toMaybe()
                .flatMap(
                        new Function<Chapter, MaybeSource<List<Boolean>>>() {
                            @Override
                            public MaybeSource<List<Boolean>> apply(final Chapter chapter) {
                                // An id of -1 identifies the placeholder, meaning nothing was
                                // stored, so the answer is false.
                                if (chapter.id == -1) {
                                    return Maybe.just(Arrays.asList(false));
                                } else {
                                    if (chapter.contentUnits != null && chapter.contentUnits.size() > 0) {
                                        List<Maybe<Boolean>> calls = new ArrayList<>();
                                        for (ContentUnit contentUnit : chapter.contentUnits) {
                                            calls.add(assetsObservable.assetExists(contentUnit.zippedContentUrl));
                                        }
                                        // concat checks the assets one at a time in unit order.
                                        // toList collects only the answers actually emitted, so a
                                        // check that completes empty adds nothing.
                                        return Maybe.concat(calls).toList().toMaybe();
                                    } else {
                                        return Maybe.just(Arrays.asList(false));
                                    }
                                }
                            }
                        }
                )
                .flatMap(
                        new Function<List<Boolean>, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final List<Boolean> booleans) {
                                // True only when no check said false. [true, true] gives true and
                                // [true, false] gives false. An empty list also gives true.
                                return Maybe.just(booleans.indexOf(false) == -1);
                            }
                        }
                );
    }

    /**
     * Same all-assets test as quickAvailableOffline, but on the chapter from fetch, which may go
     * to the API and store the result. A chapter fetch cannot supply ends as
     * ChapterUndefinedException rather than false.
     */
    public Maybe<Boolean> availableOffline(final long id) {
        return fetch(id)
                .flatMap(
                        new Function<Chapter, MaybeSource<List<Boolean>>>() {
                            @Override
                            public MaybeSource<List<Boolean>> apply(final Chapter chapter) {
                                if (chapter.contentUnits != null && chapter.contentUnits.size() > 0) {
                                    List<Maybe<Boolean>> calls = new ArrayList<>();
                                    for (ContentUnit contentUnit : chapter.contentUnits) {
                                        calls.add(assetsObservable.assetExists(contentUnit.zippedContentUrl));
                                    }
                                    return Maybe.concat(calls).toList().toMaybe();
                                } else {
                                    // A chapter without content units counts as not available
                                    // offline.
                                    return Maybe.just(Arrays.asList(false));
                                }
                            }
                        }
                )
                .flatMap(
                        new Function<List<Boolean>, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final List<Boolean> booleans) {
                                return Maybe.just(booleans.indexOf(false) == -1);
                            }
                        }
                );
    }

    /**
     * Same per-unit asset checks as availableOffline, but true as soon as any asset exists.
     * [false, true] gives true, while a chapter without units gives [false] and so false.
     */
    public Maybe<Boolean> partiallyAvailableOffline(final long id) {
        return fetch(id)
                .flatMap(
                        new Function<Chapter, MaybeSource<List<Boolean>>>() {
                            @Override
                            public MaybeSource<List<Boolean>> apply(final Chapter chapter) {
                                if (chapter.contentUnits != null && chapter.contentUnits.size() > 0) {
                                    List<Maybe<Boolean>> calls = new ArrayList<>();
                                    for (ContentUnit contentUnit : chapter.contentUnits) {
                                        calls.add(assetsObservable.assetExists(contentUnit.zippedContentUrl));
                                    }
                                    return Maybe.concat(calls).toList().toMaybe();
                                } else {
                                    return Maybe.just(Arrays.asList(false));
                                }
                            }
                        }
                )
                .flatMap(
                        new Function<List<Boolean>, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final List<Boolean> booleans) {
                                return Maybe.just(booleans.indexOf(true) != -1);
                            }
                        }
                );
    }

    /**
     * Delegates to the data store alone; this method itself touches no asset files.
     */
    public Maybe<Chapter> delete(final Chapter chapter) {
        return dataObservable.delete(chapter);
    }

    /**
     * Deletes each existing unit asset and reports whether every step yielded something other than
     * false. An asset that is already absent counts as true, so a chapter without downloaded files
     * returns true.
     */
    public Maybe<Boolean> deleteOffline(final long id) {
        return fetch(id)
                .flatMap(
                        new Function<Chapter, MaybeSource<List<Boolean>>>() {
                            @Override
                            public MaybeSource<List<Boolean>> apply(final Chapter chapter) {
                                List<Maybe<Boolean>> calls = new ArrayList<>();
                                // Null content units are treated as an empty list. With no calls
                                // the collected list is empty, and the final check then returns
                                // true.
                                for (ContentUnit contentUnit : chapter.contentUnits != null ? chapter.contentUnits : new ArrayList<ContentUnit>()) {
                                    calls.add(
                                            assetsObservable.assetExists(contentUnit.zippedContentUrl)
                                                    .flatMap(
                                                            new Function<Boolean, MaybeSource<Boolean>>() {
                                                                @Override
                                                                public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                                                                    if (aBoolean) {
                                                                        // Only an existing asset is passed to deleteAsset,
                                                                        // and whatever deleteAsset emits becomes that unit's
                                                                        // entry in the list.
                                                                        return assetsObservable.deleteAsset(contentUnit.zippedContentUrl);
                                                                    }
                                                                    return Maybe.just(true);
                                                                }
                                                            }
                                                    )
                                    );
                                }
                                return Maybe.concat(calls).toList().toMaybe();
                            }
                        }
                )
                .flatMap(
                        new Function<List<Boolean>, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final List<Boolean> booleans) {
                                return Maybe.just(booleans.indexOf(false) == -1);
                            }
                        }
                );
    }

    /**
     * Adds up the on-disk size of each unit's asset, queried one unit after another. A chapter
     * with null or no content units reports 0.
     */
    public Maybe<Long> sizeOnDisk(final long id) {
        return fetch(id)
                .flatMap(
                        new Function<Chapter, MaybeSource<List<Long>>>() {
                            @Override
                            public MaybeSource<List<Long>> apply(final Chapter chapter) {
                                if (chapter.contentUnits != null && chapter.contentUnits.size() > 0) {
                                    List<Maybe<Long>> calls = new ArrayList<>();
                                    for (ContentUnit contentUnit : chapter.contentUnits) {
                                        calls.add(assetsObservable.sizeOnDisk(contentUnit.zippedContentUrl));
                                    }
                                    return Maybe.concat(calls).toList().toMaybe();
                                } else {
                                    return Maybe.just(Arrays.asList(0L));
                                }
                            }
                        }
                )
                .flatMap(
                        new Function<List<Long>, MaybeSource<Long>>() {
                            @Override
                            public MaybeSource<Long> apply(final List<Long> longs) {
                                long sum = 0L;
                                for (Long v : longs) {
                                    // Example: sizes 1200 and 800 give 2000. A unit whose size
                                    // call completes empty adds nothing because it never enters
                                    // the list.
                                    sum += v;
                                }
                                return Maybe.just(sum);
                            }
                        }
                );
    }

    /**
     * Copies every chapter from the cache source into the data store in list order and emits the
     * list of what the store calls returned. An empty cache list yields an empty list, and an
     * empty cache Maybe yields nothing.
     */
    public Maybe<List<Chapter>> fromCache() {
        return cacheObservable.fetchAll()
                .flatMap(
                        new Function<List<Chapter>, MaybeSource<List<Chapter>>>() {
                            @Override
                            public MaybeSource<List<Chapter>> apply(final List<Chapter> chapters) {
                                List<Maybe<Chapter>> calls = new ArrayList<>();
                                for (Chapter chapter : chapters) {
                                    calls.add(dataObservable.store(chapter));
                                }
                                return Maybe.concat(calls).toList().toMaybe();
                            }
                        }
                );
    }

    /**
     * Delegates to the data store alone; the in-memory latest-chapter map is left untouched.
     */
    public Maybe<Boolean> resetUpdatedAt() {
        return dataObservable.resetUpdatedAt();
    }
}
