/*
 * Coordinates game-pack data across the remote API, the local database, a bundled cache and the
 * asset store. The pre-cache paths first resolve the game-pack endpoint from
 * ApiEndpointsObservable. They then choose a pack list: an up-to-date local one, a freshly fetched
 * and stored remote one, or the local list as a fallback. Finally they persist the assets of packs
 * not yet marked locally persisted and flag every chosen pack as persisted.
 * checkGamePackUpdateAvailable compares local and remote lists by id and updatedAt, and fromCache
 * seeds the database from the cache. All state lives in the collaborators; this class holds only
 * references to them.
 */
package de.dortevo.university.mobile.languageapplication.observable.gamepacks;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.GamePack;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.GamePacksUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class GamePacksObservable {
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final CacheObservable cacheObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final AssetsObservable assetsObservable;

    public GamePacksObservable(final ApiObservable apiObservable,
                               final DataObservable dataObservable,
                               final CacheObservable cacheObservable,
                               final ApiEndpointsObservable apiEndpointsObservable,
                               final AssetsObservable assetsObservable) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.cacheObservable = cacheObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.assetsObservable = assetsObservable;
    }

    public GamePacksObservable() {
        this(Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(CacheObservable.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(AssetsObservable.class));
    }

    /**
     * If the endpoint lookup completes empty, no pack work is done and the result is empty too.
     */
    public Maybe<Boolean> preCacheAllGamePacksAssets() {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(ApiEndpoints apiEndpoints) {
                        return preCacheAllGamePacksAssets(Hal.safe(apiEndpoints.gamePacks));
                    }
                });
    }

    private Maybe<Boolean> preCacheAllGamePacksAssets(final String apiEndpointGamePacks) {
        // This Maybe is cold and is subscribed twice below, so each subscription re-runs the
        // query, and the second run sees anything storeAll just wrote.
        final Maybe<List<GamePack>> localGamePacks = dataObservable.fetchAll();

        // Concat subscribes in order, and firstElement cancels once a list passes the filter, so
        // the remote fetch runs only when the local list is empty or its first pack is not up to
        // date. If neither list passes, the trailing concatWith re-reads the local table and that
        // list is taken unchecked. For example, 3 stale local packs and a failed remote call yield
        // those 3 packs, while a stored remote list of 4 yields the 4.
        return Maybe.concat(
                localGamePacks,
                apiObservable.fetchAll(apiEndpointGamePacks)
                        .flatMap(new Function<List<GamePack>, MaybeSource<List<GamePack>>>() {
                            @Override
                            public MaybeSource<List<GamePack>> apply(final List<GamePack> gamePacks) {
                                // Storing replaces all local packs and passes the remote list on
                                // to the filter; an empty remote result from a swallowed failure
                                // skips this and stores nothing.
                                return dataObservable.storeAll(gamePacks);
                            }
                        })
                )
                .filter(new Predicate<List<GamePack>>() {
                    @Override
                    public boolean test(final List<GamePack> gamePacks) {
                        // Only the first pack's isUpToDate decides for the whole list, and an
                        // empty list never passes.
                        return (! gamePacks.isEmpty()) && gamePacks.get(0).isUpToDate();
                    }
                })
                .concatWith(
                        localGamePacks
                )
                .firstElement()
                .doOnEvent(new BiConsumer<List<GamePack>, Throwable>() {
                    @Override
                    public void accept(final List<GamePack> gamePacks, final Throwable throwable) throws GamePacksUndefinedException {
                        // doOnEvent also fires on empty completion and on error, where gamePacks
                        // is null, so an empty choice becomes a GamePacksUndefinedException and no
                        // asset work starts.
                        if (gamePacks == null || gamePacks.isEmpty()) {
                            throw new GamePacksUndefinedException();
                        }
                    }
                })
                .flatMap(new Function<List<GamePack>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final List<GamePack> gamePacks) {
                        return fetchGamePackAssets(gamePacks);
                    }
                });
    }

    public Maybe<Boolean> preCacheSingleGamePackAssets(final String tag) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(ApiEndpoints apiEndpoints) {
                        // The tag is given to Hal.safe under the key tag, and the result is used
                        // as the single-tag endpoint; the raw tag is also passed on for the local
                        // queries.
                        return preCacheSingleGamePackAssets(Hal.safe(apiEndpoints.gamePacks, new HashMap<String, Object>() {{
                            put("tag", tag);
                        }}), tag);
                    }
                });
    }

    private Maybe<Boolean> preCacheSingleGamePackAssets(final String apiEndpointGamePacks, final String tag) {
        final AtomicReference<List<GamePack>> gamePacks = new AtomicReference<>();
        final Maybe<List<GamePack>> localGamePacks = dataObservable.fetchAll(tag);

        // Same selection as the all-packs path, but only this tag's local rows are read, re-read
        // as the fallback, and replaced.
        return Maybe.concat(
                localGamePacks,
                apiObservable.fetchAllSingleTag(apiEndpointGamePacks)
                        .flatMap(new Function<List<GamePack>, MaybeSource<List<GamePack>>>() {
                            @Override
                            public MaybeSource<List<GamePack>> apply(final List<GamePack> gamePacks) {
                                return dataObservable.storeAll(gamePacks, tag);
                            }
                        })
                )
                .filter(new Predicate<List<GamePack>>() {
                    @Override
                    public boolean test(final List<GamePack> gamePacks) {
                        return (! gamePacks.isEmpty()) && gamePacks.get(0).isUpToDate();
                    }
                })
                .concatWith(
                        localGamePacks
                )
                .firstElement()
                .doOnEvent(new BiConsumer<List<GamePack>, Throwable>() {
                    @Override
                    public void accept(final List<GamePack> gamePacks, final Throwable throwable) throws GamePacksUndefinedException {
                        // Same guard as the all-packs path: an empty or missing list ends the
                        // chain with GamePacksUndefinedException.
                        if (gamePacks == null || gamePacks.isEmpty()) {
                            throw new GamePacksUndefinedException();
                        }
                    }
                })
                .flatMap(new Function<List<GamePack>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final List<GamePack> gamePacks) {
                        return fetchGamePackAssets(gamePacks);
                    }
                });
    }

    /**
     * Reads only the local database; no endpoint lookup or network call is made.
     */
    public Maybe<List<GamePack>> fetchAllLocal(final String tag) {
        return dataObservable.fetchAll(tag);
    }

    /**
     * Copies the cache contents into the database, replacing all local packs; if the cache read
     * fails or yields nothing, the chain completes empty and nothing is written.
     */
    public Maybe<List<GamePack>> fromCache() {
        return cacheObservable.fetchAll()
                .flatMap(new Function<List<GamePack>, MaybeSource<List<GamePack>>>() {
                    @Override
                    public MaybeSource<List<GamePack>> apply(final List<GamePack> gamePackList) {
                        return dataObservable.storeAll(gamePackList);
                    }
                });
    }

    /**
     * Emits true when the remote list differs from the local one, false when they match, and an
     * error when no remote list is available.
     */
    public Maybe<Boolean> checkGamePackUpdateAvailable() {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(ApiEndpoints apiEndpoints) {
                        return checkGamePackUpdateAvailable(Hal.safe(apiEndpoints.gamePacks));
                    }
                });
    }

    private Maybe<Boolean> checkGamePackUpdateAvailable(final String apiEndpointKeyboards) {
        // The remote side is defaulted to an empty list so both sources emit, giving toList a
        // two-element list with the local list at index 0 and the remote list at index 1.
        return Maybe.concat(
                dataObservable.fetchAll(),
                apiObservable.fetchAll(apiEndpointKeyboards)
                        .defaultIfEmpty(Collections.<GamePack>emptyList())
                        .toMaybe()
        )
                .toList()
                .toMaybe()
                .flatMap(new Function<List<List<GamePack>>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final List<List<GamePack>> concatList) {
                        final List<GamePack> localPacks = concatList.get(0);
                        final List<GamePack> remotePacks = concatList.get(1);
                        boolean result = true;

                        // An empty remote list, including a swallowed request failure, is treated
                        // as no packs defined rather than as no update.
                        if (! remotePacks.isEmpty()) {
                            // Different sizes leave result true without any comparison; for
                            // example, 2 local packs against 3 remote ones counts as an update.
                            if (localPacks.size() == remotePacks.size()) {
                                result = false;

                                // Maps each local id to its updatedAt so every remote pack is
                                // checked in one pass.
                                Map<Long, Date> updatedAtById = new HashMap<>();

                                for (GamePack pack: localPacks) {
                                    updatedAtById.put(pack.id, pack.updatedAt);
                                }

                                for (GamePack pack: remotePacks) {
                                    // Compared by epoch milliseconds: local {1:t1, 2:t2} with
                                    // remote {1:t1, 2:t3} sets true at id 2, while identical pairs
                                    // leave false.
                                    if (
                                        ! updatedAtById.containsKey(pack.id) ||
                                                updatedAtById.get(pack.id).getTime() != pack.updatedAt.getTime()
                                    ) {
                                        result = true;

                                        break;
                                    }
                                }
                            }
                        } else {
                            return Maybe.error(new GamePacksUndefinedException());
                        }

                        return Maybe.just(result);
                    }
                });
    }

    /**
     * Emits true whenever both steps succeed, even when no asset needed persisting; errors from
     * either step propagate.
     */
    private Maybe<Boolean> fetchGamePackAssets(final List<GamePack> gamePacks) {
        return persistGamePackAssets(gamePacks)
                .flatMap(new Function<List<String>, MaybeSource<List<GamePack>>>() {
                    @Override
                    public MaybeSource<List<GamePack>> apply(final List<String> strings) {
                        return setGamePackAssetsPersisted(gamePacks);
                    }
                })
                .defaultIfEmpty(Collections.<GamePack>emptyList())
                .toMaybe()
                .map(new Function<List<GamePack>, Boolean>() {
                    @Override
                    public Boolean apply(final List<GamePack> gamePacks) {
                        return true;
                    }
                });
    }

    /**
     * Builds one persist Maybe per asset id of each pack not yet locally persisted. Maybe.concat
     * runs them one after another in pack order, and toList collects the results, yielding an
     * empty list when nothing is pending.
     */
    private Maybe<List<String>> persistGamePackAssets(final List<GamePack> gamePacks) {
        List<Maybe<String>> assetPersists = new ArrayList<>();

        for (GamePack pack: gamePacks) {
            if (! pack.locallyPersisted) {
                // assetIds is a comma-separated list of numbers, so 12,34 persists assets 12 and
                // 34. Entries are not trimmed: 12, 34 makes parseLong throw NumberFormatException
                // inside the caller's flatMap, which fails the chain.
                for (String s : pack.assetIds.split(",")) {
                    assetPersists.add(assetsObservable.persistAsset(Long.parseLong(s)));
                }
            }
        }

        return Maybe.concat(assetPersists)
                .toList()
                .toMaybe();
    }

    /**
     * Flags every given pack as persisted, including ones that already were, and writes each one
     * through update in sequence.
     */
    private Maybe<List<GamePack>> setGamePackAssetsPersisted(final List<GamePack> gamePacks) {
        List<Maybe<GamePack>> updates = new ArrayList<>();

        for (GamePack pack: gamePacks) {
            // The flag is set on a new instance, so the GamePack objects in the given list keep
            // their old locallyPersisted value.
            GamePack updatedPack = new GamePack(pack);

            updatedPack.locallyPersisted = true;

            updates.add(dataObservable.update(updatedPack));
        }

        return Maybe.concat(updates)
                .toList()
                .toMaybe();
    }
}
