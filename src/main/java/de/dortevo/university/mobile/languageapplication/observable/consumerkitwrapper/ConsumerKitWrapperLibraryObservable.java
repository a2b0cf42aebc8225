/*
 * Manages the consumerkit library. Each public call first fetches the API endpoints, builds a
 * request endpoint with Hal.safe from one endpoint field and its parameters, then passes that
 * endpoint to ApiObservable. ensure compares the locally stored wrapper record for a tag, read and
 * written through dataObservable, with the server's active library for that tag. When the versions
 * differ it downloads and persists the new asset; if that fails it falls back to the stored
 * content URL, and it finally emits what assetsObservable.ensureAsset gives.
 * checkConsumerKitUpdateAvailable runs the same version comparison without downloading, and every
 * chain is lazy until subscription.
 */
package de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapperLibrary;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ConsumerKitWrapperLibraryActiveUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class ConsumerKitWrapperLibraryObservable {
    private final ApiObservable apiObservable;
    /**
     * Holds the local ConsumerKitWrapper records, which are read with fetch(tag) and written with
     * store.
     */
    private final DataObservable dataObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final AssetsObservable assetsObservable;

    public ConsumerKitWrapperLibraryObservable(
            final ApiObservable apiObservable,
            final DataObservable dataObservable,
            final ApiEndpointsObservable apiEndpointsObservable,
            final AssetsObservable assetsObservable
    ) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.assetsObservable = assetsObservable;
    }

    /**
     * Gets all four collaborators through Fi.get and delegates to the main constructor.
     */
    public ConsumerKitWrapperLibraryObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(AssetsObservable.class)
        );
    }

    /**
     * Resolves the library endpoint with libraryName consumerkit, page 0 and size 100. If the
     * endpoints Maybe completes empty, flatMap never runs and the result is empty too.
     */
    public Maybe<List<ConsumerKitWrapperLibrary>> fetchLibraryVersions(final User user) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<ConsumerKitWrapperLibrary>>>() {
                    @Override
                    public MaybeSource<List<ConsumerKitWrapperLibrary>> apply(final ApiEndpoints apiEndpoints) {
                        return fetchLibraryVersions(
                                Hal.safe(
                                        apiEndpoints.consumerKitWrapperLibrary,
                                        new HashMap<String, Object>() {{
                                            put("libraryName", "consumerkit");
                                            put("page", 0);
                                            put("size", 100);
                                        }}
                                ),
                                user
                        );
                    }
                });
    }

    /**
     * Passes straight through to apiObservable; the public overload only adds the endpoint
     * resolution.
     */
    private Maybe<List<ConsumerKitWrapperLibrary>> fetchLibraryVersions(final String apiEndpointsConsumerKitWrapperLibrary, final User user) {
        return apiObservable.fetchLibraryVersions(apiEndpointsConsumerKitWrapperLibrary, user);
    }

    /**
     * Builds the active-library endpoint from libraryName consumerkit and tagName tag, and also
     * passes tag on to the rao.
     */
    public Maybe<ConsumerKitWrapperLibrary> fetchLibraryActive(final String tag, final User user) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<ConsumerKitWrapperLibrary>>() {
                    @Override
                    public MaybeSource<ConsumerKitWrapperLibrary> apply(final ApiEndpoints apiEndpoints) {
                        return fetchLibraryActive(
                                Hal.safe(
                                        apiEndpoints.consumerKitWrapperActive,
                                        new HashMap<String, Object>() {{
                                            put("libraryName", "consumerkit");
                                            put("tagName", tag);
                                        }}
                                ),
                                tag,
                                user
                        );
                    }
                });
    }

    /**
     * doOnEvent receives (null, null) when the API call completes empty, which is what
     * ApiObservable does on any rao failure or null reply. Throwing at that point turns the empty
     * completion into ConsumerKitWrapperLibraryActiveUndefinedException, so subscribers get either
     * a library or an error.
     */
    private Maybe<ConsumerKitWrapperLibrary> fetchLibraryActive(final String apiEndpointsConsumerKitWrapperActive, final String tag, final User user) {
        return apiObservable
                .fetchLibraryActive(apiEndpointsConsumerKitWrapperActive, tag, user)
                .doOnEvent(new BiConsumer<ConsumerKitWrapperLibrary, Throwable>() {
                    @Override
                    public void accept(final ConsumerKitWrapperLibrary consumerKitWrapperLibrary, final Throwable throwable) throws ConsumerKitWrapperLibraryActiveUndefinedException {
                        if (consumerKitWrapperLibrary == null) {
                            throw new ConsumerKitWrapperLibraryActiveUndefinedException();
                        }
                    }
                });
    }

    /**
     * Resolves the manage endpoint with libraryName, id, action and tagName, then forwards every
     * argument; ApiObservable emits false when the request fails.
     */
    public Maybe<Boolean> libraryManage(final long id, final String tag, final String action, final User user) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final ApiEndpoints apiEndpoints) {
                        return libraryManage(
                                Hal.safe(
                                        apiEndpoints.consumerKitWrapperManage,
                                        new HashMap<String, Object>() {{
                                            put("libraryName", "consumerkit");
                                            put("id", id);
                                            put("action", action);
                                            put("tagName", tag);
                                        }}
                                ),
                                id, tag, action, user
                        );
                    }
                });
    }

    private Maybe<Boolean> libraryManage(final String apiEndpointsConsumerKitWrapperManage, final long id, final String tag, final String action, final User user) {
        return apiObservable.libraryManage(apiEndpointsConsumerKitWrapperManage, id, tag, action, user);
    }

    /**
     * Hal.safe gets only the tag-list endpoint field here, with no parameter map.
     */
    public Maybe<List<String>> fetchLibraryTags(final User user) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<String>>>() {
                    @Override
                    public MaybeSource<List<String>> apply(final ApiEndpoints apiEndpoints) {
                        return fetchLibraryTags(
                                Hal.safe(
                                        apiEndpoints.consumerKitWrapperTagList
                                ),
                                user
                        );
                    }
                });
    }

    private Maybe<List<String>> fetchLibraryTags(final String apiEndpointsConsumerKitWrapperTagList, final User user) {
        return apiObservable.fetchLibraryTags(apiEndpointsConsumerKitWrapperTagList, user);
    }

    /**
     * Checks the current tag list before creating anything. The nested fetchLibraryTags resolves
     * the endpoints again on its own, so each call fetches them twice.
     */
    public Maybe<Boolean> createLibraryTag(final String tag, final User user) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final ApiEndpoints apiEndpoints) {
                        // A tag-list fetch that fails completes empty; that result becomes an
                        // empty list, so creation is still attempted. toMaybe is needed because
                        // defaultIfEmpty yields a Single.
                        return fetchLibraryTags(user)
                                .defaultIfEmpty(new ArrayList<String>())
                                .toMaybe()
                                .flatMap(new Function<List<String>, MaybeSource<Boolean>>() {
                                    @Override
                                    public MaybeSource<Boolean> apply(final List<String> strings) {
                                        // The check uses List.contains, so matching is exact and
                                        // case-sensitive. With tags [de, en] and tag en it emits
                                        // true without a request; with tag EN it goes on to create
                                        // the tag.
                                        if (strings.contains(tag)) {
                                            return Maybe.just(true);
                                        }

                                        return createLibraryTag(
                                                Hal.safe(
                                                        apiEndpoints.consumerKitWrapperTagCreate,
                                                        new HashMap<String, Object>() {{
                                                            put("tagName", tag);
                                                        }}
                                                ),
                                                tag,
                                                user
                                        );
                                    }
                                });
                    }
                });
    }

    /**
     * Only the endpoint string and user reach ApiObservable; tag reaches the request only through
     * the tagName parameter given to Hal.safe.
     */
    private Maybe<Boolean> createLibraryTag(final String apiEndpointsConsumerKitWrapperTagCreate, final String tag, final User user) {
        return apiObservable.createLibraryTag(apiEndpointsConsumerKitWrapperTagCreate, user);
    }

    /**
     * Works out which content URL to use for tag and emits what assetsObservable.ensureAsset
     * returns for it.
     */
    public Maybe<String> ensure(final String tag, final User user) {
        return dataObservable
                .fetch(tag)
                .defaultIfEmpty(new ConsumerKitWrapper(tag, "", ""))
                .toMaybe()
                .flatMap(new Function<ConsumerKitWrapper, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final ConsumerKitWrapper consumerKitWrapper) {
                        return fetchLibraryActive(tag, user)
                                .flatMap(new Function<ConsumerKitWrapperLibrary, MaybeSource<String>>() {
                                    @Override
                                    public MaybeSource<String> apply(final ConsumerKitWrapperLibrary consumerKitWrapperLibrary) {
                                        // For example, stored version 1.4 against active version
                                        // 1.4 reuses the stored content URL. Stored 1.4 against
                                        // active 1.5, or an empty stored version, takes the
                                        // download branch.
                                        if (consumerKitWrapper.version.equals(consumerKitWrapperLibrary.version)) {
                                            return Maybe.just(consumerKitWrapper.contentUrl);
                                        } else {
                                            // The download branch fetches the asset metadata for
                                            // the library's assetId, then persists the asset from
                                            // its contentUrl. The path that persistAsset emits is
                                            // discarded and the asset itself is passed on.
                                            return assetsObservable
                                                    .fetchAssetData(consumerKitWrapperLibrary.assetId)
                                                    .flatMap(new Function<Asset, MaybeSource<Asset>>() {
                                                        @Override
                                                        public MaybeSource<Asset> apply(final Asset asset) {
                                                            return assetsObservable
                                                                    .persistAsset(asset.contentUrl)
                                                                    .flatMap(new Function<String, MaybeSource<Asset>>() {
                                                                        @Override
                                                                        public MaybeSource<Asset> apply(final String path) {
                                                                            return Maybe.just(asset);
                                                                        }
                                                                    });
                                                        }
                                                    })
                                                    .flatMap(new Function<Asset, MaybeSource<String>>() {
                                                        @Override
                                                        public MaybeSource<String> apply(final Asset asset) {
                                                            // The new record, with the active version and the
                                                            // asset's contentUrl, is stored before its URL is
                                                            // emitted, so the next ensure call finds matching
                                                            // versions and skips the download.
                                                            return dataObservable
                                                                    .store(
                                                                            new ConsumerKitWrapper(
                                                                                    tag,
                                                                                    consumerKitWrapperLibrary.version,
                                                                                    asset.contentUrl
                                                                            )
                                                                    )
                                                                    .flatMap(new Function<ConsumerKitWrapper, MaybeSource<String>>() {
                                                                        @Override
                                                                        public MaybeSource<String> apply(final ConsumerKitWrapper consumerKitWrapper) {
                                                                            return Maybe.just(consumerKitWrapper.contentUrl);
                                                                        }
                                                                    });
                                                        }
                                                    });
                                        }
                                    }
                                })
                                .onErrorResumeNext(new Function<Throwable, MaybeSource<String>>() {
                                    @Override
                                    public MaybeSource<String> apply(final Throwable throwable) {
                                        return Maybe.just(consumerKitWrapper.contentUrl);
                                    }
                                });
                    }
                })
                .flatMap(new Function<String, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final String contentUrl) {
                        // Runs on the reused URL or the newly stored one, and also when the
                        // fallback URL is the empty string.
                        return assetsObservable.ensureAsset(contentUrl);
                    }
                });
    }

    /**
     * Returns dataObservable.fetch(tag) unchanged, with no server check.
     */
    public Maybe<ConsumerKitWrapper> fetchLocalVersion(final String tag) {
        return dataObservable.fetch(tag);
    }

    /**
     * Emits true when the stored version differs from the active server version and false when
     * they match. With no stored record, the empty version makes the result true for any non-empty
     * server version.
     */
    public Maybe<Boolean> checkConsumerKitUpdateAvailable(final String tag, final User user) {
        return dataObservable
                .fetch(tag)
                .defaultIfEmpty(new ConsumerKitWrapper(tag, "", ""))
                .toMaybe()
                .flatMap(new Function<ConsumerKitWrapper, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final ConsumerKitWrapper consumerKitWrapper) {
                        return fetchLibraryActive(tag, user)
                                .flatMap(new Function<ConsumerKitWrapperLibrary, MaybeSource<Boolean>>() {
                                    @Override
                                    public MaybeSource<Boolean> apply(final ConsumerKitWrapperLibrary consumerKitWrapperLibrary) {
                                        if (consumerKitWrapper.version.equals(consumerKitWrapperLibrary.version)) {
                                            return Maybe.just(false);
                                        } else {
                                            return Maybe.just(true);
                                        }
                                    }
                                })
                                .onErrorResumeNext(new Function<Throwable, MaybeSource<Boolean>>() {
                                    @Override
                                    public MaybeSource<Boolean> apply(final Throwable throwable) {
                                        return Maybe.error(new ConsumerKitWrapperLibraryActiveUndefinedException());
                                    }
                                });
                    }
                });
    }
}
