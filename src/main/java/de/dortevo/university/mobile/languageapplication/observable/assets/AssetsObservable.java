/*
 * Loads, stores and manages assets by combining a local file cache, a local record store, a remote
 * API and an endpoint directory, with every operation returned as an RxJava Maybe. Content lookups
 * try the cache first and fall back to the API, storing what the API returns. Lookups by numeric
 * id first fetch the endpoint directory to build the asset record URL, resolve the record, and
 * then act on its contentUrl. Retry variants re-run the whole chain recursively after a delay in
 * seconds, one fewer retry each time. Most remaining methods pass straight through to the cache or
 * the API.
 */
package de.dortevo.university.mobile.languageapplication.observable.assets;

import android.content.Context;
import android.graphics.Bitmap;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.entity.AssetsRedirectPath;
import de.dortevo.university.mobile.languageapplication.data.entity.LocalAsset;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.data.tools.Dates;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.AssetUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.PersistAssetException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

@SuppressWarnings({"unused", "UnusedReturnValue", "WeakerAccess"})
public class AssetsObservable {
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final CacheObservable cacheObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    // Held weakly, so context.get() in fetchAssetFile can return null once the context has been
    // garbage-collected.
    private final WeakReference<Context> context;

    // Takes every collaborator explicitly; only the context is wrapped, the other four are kept as
    // strong references.
    public AssetsObservable(
            final ApiObservable apiObservable,
            final DataObservable dataObservable,
            final CacheObservable cacheObservable,
            final ApiEndpointsObservable apiEndpointsObservable,
            final Context context
    ) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.cacheObservable = cacheObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.context = new WeakReference<>(context);
    }

    // Delegates to the five-argument constructor, passing the value Fi.get returns for each
    // collaborator class and for ApplicationContext.
    @SuppressWarnings("UnusedReturnValue")
    public AssetsObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(CacheObservable.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(ApplicationContext.class)
        );
    }

    // Emits true when the cached copy is at least as new as the remote one, meaning
    // Dates.compare(cacheDate, apiDate) returns zero or more, and false otherwise. The cache date
    // is read first, and the API is queried only after it emits. If either source completes empty,
    // the result completes empty with no error.
    @SuppressWarnings("WeakerAccess")
    public Maybe<Boolean> assetUpToDate(final String assetUrl) {
        // The AtomicReferences carry each date from one anonymous function to the next, because
        // the anonymous classes can only capture effectively final locals.
        final AtomicReference<Date> apiDate = new AtomicReference<>();
        final AtomicReference<Date> cacheDate = new AtomicReference<>();

        return cacheObservable
                .assetLastModified(assetUrl)
                .flatMap(new Function<Date, MaybeSource<Date>>() {
                    @Override
                    public MaybeSource<Date> apply(final Date date) {
                        cacheDate.set(date);

                        return apiObservable.assetLastModified(assetUrl);
                    }
                })
                .flatMap(new Function<Date, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Date date) {
                        apiDate.set(date);

                        return Maybe.just(Dates.compare(cacheDate.get(), apiDate.get()) >= 0);
                    }
                });
    }

    // Cache-first content load. Maybe.concat subscribes to the cache source first, and
    // firstElement stops after the first bitmap, so the API is contacted only when the cache
    // completes empty. A bitmap fetched from the API is passed to storeAsset, and whatever
    // storeAsset emits becomes the result.
    public Maybe<Bitmap> fetchAsset(final String assetUrl) {
        return Maybe.concat(
                cacheObservable.fetchAsset(assetUrl),
                apiObservable
                        .fetchAsset(assetUrl)
                        .flatMap(new Function<Bitmap, MaybeSource<Bitmap>>() {
                            @Override
                            public MaybeSource<Bitmap> apply(final Bitmap bitmap) {
                                return cacheObservable.storeAsset(assetUrl, bitmap);
                            }
                        })
        )
                .firstElement()
                .doOnEvent(new BiConsumer<Bitmap, Throwable>() {
                    @Override
                    public void accept(final Bitmap bitmap, final Throwable throwable) throws AssetUndefinedException {
                        if (bitmap == null) {
                            throw new AssetUndefinedException();
                        }
                    }
                });
    }

    // Resolves the asset record by id, then loads its content through the cache-first
    // fetchAsset(String).
    public Maybe<Bitmap> fetchAsset(final long assetId) {
        return fetchAssetData(assetId)
                .flatMap(new Function<Asset, MaybeSource<Bitmap>>() {
                    @Override
                    public MaybeSource<Bitmap> apply(final Asset asset) {
                        return fetchAsset(asset.contentUrl);
                    }
                });
    }

    // Loads the content cache-first, exactly as fetchAsset does, but emits a local absolute path
    // instead of the bitmap. The bitmap only signals that loading succeeded. The path comes from
    // Assets.getFilesAbsolutePath with the context and the record's contentUrl.
    public Maybe<String> fetchAssetFile(final long assetId) {
        return fetchAssetData(assetId)
                .flatMap(new Function<Asset, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final Asset asset) {
                        return fetchAsset(asset.contentUrl)
                                .map(new Function<Bitmap, String>() {
                                    @Override
                                    public String apply(final Bitmap bitmap) throws Throwable {
                                        return Assets.getFilesAbsolutePath(context.get(), asset.contentUrl);
                                    }
                                });
                    }
                });
    }

    // On any error, waits delay seconds and calls itself with retries - 1, so every attempt
    // repeats the endpoint, record and content lookups. For example, retries = 2 and delay = 3
    // gives up to three attempts with 3 s between them, and the last error is passed on. An empty
    // completion is not an error and is never retried. Maybe.delay with no scheduler argument runs
    // on the computation scheduler, so a retried result arrives there.
    public Maybe<Bitmap> fetchAsset(final long assetId, final int retries, final long delay) {
        return fetchAsset(assetId)
                .onErrorResumeNext(new Function<Throwable, MaybeSource<Bitmap>>() {
                    @Override
                    public MaybeSource<Bitmap> apply(final Throwable throwable) throws Exception {
                        // Zero or a negative count means no further attempt, and the error that
                        // caused it is re-emitted unchanged.
                        if (retries > 0) {
                            return Maybe
                                    .just(true)
                                    .delay(delay, TimeUnit.SECONDS)
                                    .flatMap(new Function<Boolean, MaybeSource<Bitmap>>() {
                                        @Override
                                        public MaybeSource<Bitmap> apply(final Boolean aBoolean) {
                                            return fetchAsset(assetId, retries - 1, delay);
                                        }
                                    });
                        } else {
                            return Maybe.error(throwable);
                        }
                    }
                });
    }

    // Follows the same retry rule as fetchAsset(long, int, long), but wraps fetchAssetFile, so a
    // successful attempt emits the local file path.
    public Maybe<String> fetchAssetFile(final long assetId, final int retries, final long delay) {
        return fetchAssetFile(assetId)
                .onErrorResumeNext(new Function<Throwable, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final Throwable throwable) {
                        if (retries > 0) {
                            return Maybe
                                    .just(true)
                                    .delay(delay, TimeUnit.SECONDS)
                                    .flatMap(new Function<Boolean, MaybeSource<String>>() {
                                        @Override
                                        public MaybeSource<String> apply(final Boolean aBoolean) {
                                            return fetchAssetFile(assetId, retries - 1, delay);
                                        }
                                    });
                        } else {
                            return Maybe.error(throwable);
                        }
                    }
                });
    }

    // Uses a fixed delay of 3 seconds between attempts.
    public Maybe<Bitmap> fetchAsset(final long assetId, final int retries) {
        return fetchAsset(assetId, retries, 3);
    }

    public Maybe<String> fetchAssetFile(final long assetId, final int retries) {
        return fetchAssetFile(assetId, retries, 3);
    }

    // Makes up to 11 attempts, the first plus 10 retries, with 3 s between them, which is about 30
    // s of waiting before the final error is emitted.
    public Maybe<Bitmap> fetchAssetAndRetry(final long assetId) {
        return fetchAsset(assetId, 10);
    }

    public Maybe<String> fetchAssetFileAndRetry(final long assetId) {
        return fetchAssetFile(assetId, 10);
    }

    // Loads from the API only. Unlike fetchAsset(String), it neither reads nor writes the cache,
    // and an empty result becomes AssetUndefinedException.
    public Maybe<Bitmap> fetchAssetRemote(final String assetUrl) {
        return apiObservable
                .fetchAsset(assetUrl)
                .doOnEvent(new BiConsumer<Bitmap, Throwable>() {
                    @Override
                    public void accept(final Bitmap bitmap, final Throwable throwable) throws AssetUndefinedException {
                        if (bitmap == null) {
                            throw new AssetUndefinedException();
                        }
                    }
                });
    }

    // Reads the cache by path. An empty result stays empty here instead of becoming an error.
    public Maybe<Bitmap> fetchLocalAsset(final String assetPath) {
        return cacheObservable.fetchAssetByPath(assetPath);
    }

    // Reads the cached copy as a File. An empty result becomes AssetUndefinedException, and an
    // upstream error is combined with that exception in the same way as in fetchAsset(String).
    public Maybe<File> fetchLocalAssetAsFile(final String assetUrl) {
        return cacheObservable
                .fetchAssetAsFile(assetUrl)
                .doOnEvent(new BiConsumer<File, Throwable>() {
                    @Override
                    public void accept(final File file, final Throwable throwable) throws AssetUndefinedException {
                        if (file == null) {
                            throw new AssetUndefinedException();
                        }
                    }
                });
    }

    public Maybe<String> fetchTextAsset(final String assetPath) {
        return cacheObservable.fetchTextAsset(assetPath);
    }

    public Maybe<InputStream> fetchBinaryAsset(final String assetPath) {
        return cacheObservable.fetchBinaryAsset(assetPath);
    }

    // Fetches the endpoint directory first. It then passes apiEndpoints.assets and a map holding
    // the id to Hal.safe, and the returned string becomes the record URL for the private overload.
    // If the directory completes empty, so does this method, with no exception.
    public Maybe<Asset> fetchAssetData(final long assetId) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Asset>>() {
                    @Override
                    public MaybeSource<Asset> apply(final ApiEndpoints apiEndpoints) {
                        return fetchAssetData(Hal.safe(apiEndpoints.assets,
                                new HashMap<String, Object>() {{
                                    put("id", assetId);
                                }}), assetId);
                    }
                });
    }

    // Record resolution order: first a stored record that isUpToDate, otherwise the API record
    // after dataObservable.store if that result isUpToDate, otherwise the stored record even when
    // stale. If none of these exists, AssetUndefinedException is raised. The same maybe instance
    // is subscribed again for the stale fallback. An error from the API or from store ends the
    // concat, so the stale fallback is then not reached.
    private Maybe<Asset> fetchAssetData(final String assetDataUrl, final long assetId) {
        final Maybe<Asset> maybe = dataObservable.fetch(assetId);

        return Maybe.concat(
                maybe,
                apiObservable
                        .fetchAssetData(assetDataUrl)
                        .flatMap(new Function<Asset, MaybeSource<Asset>>() {
                            @Override
                            public MaybeSource<Asset> apply(final Asset asset) {
                                return dataObservable.store(asset);
                            }
                        })
        )
                .filter(new Predicate<Asset>() {
                    @Override
                    public boolean test(final Asset asset) {
                        return asset.isUpToDate();
                    }
                }).concatWith(maybe)
                .firstElement()
                .doOnEvent(new BiConsumer<Asset, Throwable>() {
                    @Override
                    public void accept(final Asset asset, final Throwable throwable) throws AssetUndefinedException {
                        if (asset == null) {
                            throw new AssetUndefinedException();
                        }
                    }
                });
    }

    // Reads only the local record store, with no API call and no freshness check.
    public Maybe<Asset> fetchAssetDataFromData(final long assetId) {
        return dataObservable.fetch(assetId);
    }

    // Lists the locally stored records of the given type. Empty or absent results are whatever
    // dataObservable.fetchByType emits.
    public Maybe<List<Asset>> fetchAssetDataFromData(final String type) {
        return dataObservable.fetchByType(type);
    }

    // Queries the API for the record using the URL built from the endpoint directory. The result
    // is not written to the record store.
    public Maybe<Asset> fetchAssetDataFromApi(final long assetId) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Asset>>() {
                    @Override
                    public MaybeSource<Asset> apply(final ApiEndpoints apiEndpoints) {
                        return fetchAssetDataFromApi(Hal.safe(apiEndpoints.assets,
                                new HashMap<String, Object>() {{
                                    put("id", assetId);
                                }}));
                    }
                });
    }

    private Maybe<Asset> fetchAssetDataFromApi(final String assetDataUrl) {
        return apiObservable.fetchAssetData(assetDataUrl);
    }

    // Always fetches the record from the API and writes it to the record store, even when a fresh
    // local copy exists. It emits what dataObservable.store returns.
    public Maybe<Asset> updateAssetDataFromApi(final long assetId) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Asset>>() {
                    @Override
                    public MaybeSource<Asset> apply(final ApiEndpoints apiEndpoints) {
                        return updateAssetDataFromApi(Hal.safe(apiEndpoints.assets,
                                new HashMap<String, Object>() {{
                                    put("id", assetId);
                                }}));
                    }
                });
    }

    private Maybe<Asset> updateAssetDataFromApi(final String assetDataUrl) {
        return apiObservable
                .fetchAssetData(assetDataUrl)
                .flatMap(new Function<Asset, MaybeSource<Asset>>() {
                    @Override
                    public MaybeSource<Asset> apply(final Asset asset) {
                        return dataObservable.store(asset);
                    }
                });
    }

    // Delegates to the API; the emitted string is whatever apiObservable.persistAsset emits.
    public Maybe<String> persistAsset(final String assetUrl) {
        return apiObservable.persistAsset(assetUrl);
    }

    // Retries only while the error is a PersistAssetException and retries is positive, waiting
    // delay seconds before each attempt. Any other error type passes through at once, without a
    // retry.
    public Maybe<String> persistAsset(final String assetUrl, final int retries, final int delay) {
        return persistAsset(assetUrl)
                .onErrorResumeNext(new Function<Throwable, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final Throwable throwable) throws Exception {
                        if ((throwable != null) && (throwable instanceof PersistAssetException) && (retries > 0)) {
                            return Maybe
                                    .just(true)
                                    .delay(delay, TimeUnit.SECONDS)
                                    .flatMap(new Function<Boolean, MaybeSource<String>>() {
                                        @Override
                                        public MaybeSource<String> apply(final Boolean aBoolean) {
                                            return persistAsset(assetUrl, retries - 1, delay);
                                        }
                                    });
                        } else {
                            return Maybe.error(throwable);
                        }
                    }
                });
    }

    // Uses a 3 second delay between attempts.
    public Maybe<String> persistAsset(final String assetUrl, final int retries) {
        return persistAsset(assetUrl, retries, 3);
    }

    // Makes up to 11 attempts, retrying only on PersistAssetException.
    public Maybe<String> persistAssetAndRetry(final String assetUrl) {
        return persistAsset(assetUrl, 10);
    }

    // Writes the bitmap to the cache under assetPath, using the given compression format and
    // quality.
    public Maybe<String> persistAsset(
            final Bitmap bitmap,
            final Bitmap.CompressFormat compressFormat,
            final int quality,
            final String assetPath
    ) {
        return cacheObservable.persistAsset(bitmap, compressFormat, quality, assetPath);
    }

    public Maybe<String> persistAsset(final InputStream inputStream, final String assetPath) {
        return cacheObservable.persistAsset(inputStream, assetPath);
    }

    public Maybe<String> persistAsset(
            final InputStream inputStream,
            final String assetPath,
            final String assetName
    ) {
        return cacheObservable.persistAsset(inputStream, assetPath, assetName);
    }

    public Maybe<String> persistAsset(
            final byte[] content,
            final String assetPath,
            final String assetName
    ) {
        return cacheObservable.persistAsset(content, assetPath, assetName);
    }

    // Resolves the record by id, then persists its contentUrl through the API, with no retry.
    public Maybe<String> persistAsset(final long assetId) {
        return fetchAssetData(assetId)
                .flatMap(new Function<Asset, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final Asset asset) {
                        return persistAsset(asset.contentUrl);
                    }
                });
    }

    // Same as the two-argument form, with path set to the empty string.
    public Maybe<List<String>> listAssets(final AssetsRedirectPath assetsRedirectPath) {
        return apiObservable.listAssets("", assetsRedirectPath);
    }

    public Maybe<List<String>> listAssets(
            final String path,
            final AssetsRedirectPath assetsRedirectPath
    ) {
        return apiObservable.listAssets(path, assetsRedirectPath);
    }

    public Maybe<Boolean> assetExists(final String assetUrl) {
        return cacheObservable.assetExists(assetUrl);
    }

    public Maybe<Boolean> rawAssetExists(final String assetPath) {
        return cacheObservable.rawAssetExists(assetPath);
    }

    // Emits the asset URL itself in both branches, never a file path. If the cache reports the
    // asset missing, persistAsset downloads it first, and the path that call returns is discarded.
    // If assetExists or persistAsset completes empty, the result is empty.
    public Maybe<String> ensureAsset(final String assetUrl) {
        return assetExists(assetUrl)
                .flatMap(new Function<Boolean, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final Boolean exists) {
                        if (!exists) {
                            return persistAsset(assetUrl)
                                    .flatMap(new Function<String, MaybeSource<String>>() {
                                        @Override
                                        public MaybeSource<String> apply(final String path) {
                                            return Maybe.just(assetUrl);
                                        }
                                    });
                        } else {
                            return Maybe.just(assetUrl);
                        }
                    }
                });
    }

    // Resolves the record by id and ensures its contentUrl, so it emits the content URL, not the
    // id.
    public Maybe<String> ensureAsset(final long assetId) {
        return fetchAssetData(assetId)
                .flatMap(new Function<Asset, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final Asset asset) {
                        return ensureAsset(asset.contentUrl);
                    }
                });
    }

    // Ensures the asset is present, then reads it from the cache as a File and pairs it with the
    // URL in a LocalAsset. A missing file after ensuring raises AssetUndefinedException through
    // fetchLocalAssetAsFile.
    public Maybe<LocalAsset> ensureLocalAsset(final String assetUrl) {
        return ensureAsset(assetUrl)
                .flatMap(new Function<String, MaybeSource<File>>() {
                    @Override
                    public MaybeSource<File> apply(final String path) {
                        return fetchLocalAssetAsFile(assetUrl);
                    }
                })
                .flatMap(new Function<File, MaybeSource<LocalAsset>>() {
                    @Override
                    public MaybeSource<LocalAsset> apply(final File file) {
                        return Maybe.just(new LocalAsset(assetUrl, file));
                    }
                });
    }

    public Maybe<File> copyResourceRawToFiles(final int resourceId) {
        return cacheObservable.copyResourceRawToFiles(resourceId);
    }

    public Maybe<Boolean> deleteRaw(final String assetPath) {
        return cacheObservable.deleteRaw(assetPath);
    }

    public Maybe<Boolean> deleteRawPath(final String assetPath) {
        return cacheObservable.deleteRawPath(assetPath);
    }

    // This File-based overload is the one deleteAllLocalFiles uses for each listed path.
    public Maybe<Boolean> deleteRaw(final File file) {
        return cacheObservable.deleteRaw(file);
    }

    public Maybe<Boolean> deleteAsset(final String assetUrl) {
        return cacheObservable.deleteAsset(assetUrl);
    }

    public Maybe<Boolean> renameAssetRaw(
            final String sourceAssetPath,
            final String destinationAssetPath
    ) {
        return cacheObservable.renameAssetRaw(sourceAssetPath, destinationAssetPath);
    }

    public Maybe<String> unzipAsset(final String assetUrl) {
        return cacheObservable.unzipAsset(assetUrl);
    }

    public Maybe<String> unzipAssetRaw(final String assetPath) {
        return cacheObservable.unzipAssetRaw(assetPath);
    }

    public Maybe<String> unzipAssetTo(
            final String assetUrl,
            final String unzipLocation
    ) {
        return cacheObservable.unzipAssetTo(assetUrl, unzipLocation);
    }

    public Maybe<String> zipAsset(
            final String assetUrl,
            final String zipAsset
    ) {
        return cacheObservable.zipAsset(assetUrl, zipAsset);
    }

    public Maybe<String> zipAssets(
            final String assetUrl,
            final String mask,
            final String zipAsset
    ) {
        return cacheObservable.zipAssets(assetUrl, mask, zipAsset);
    }

    public Maybe<Long> sizeOnDisk(final String assetUrl) {
        return cacheObservable.sizeOnDisk(assetUrl);
    }

    public Maybe<Long> rawSizeOnDisk(final String assetPath) {
        return cacheObservable.rawSizeOnDisk(assetPath);
    }

    public Maybe<List<String>> fetchAllLocalFiles() {
        return cacheObservable.fetchAllLocalFiles();
    }

    // Deletes every file listed by fetchAllLocalFiles, one after another in list order. It emits
    // true regardless of the individual Boolean results, so a file that was not deleted still
    // yields true. An empty list also yields true, because toList emits an empty list. Any error
    // from a single delete stops the remaining deletes and fails the whole result.
    public Maybe<Boolean> deleteAllLocalFiles() {
        return fetchAllLocalFiles()
                .flatMap(new Function<List<String>, MaybeSource<List<Boolean>>>() {
                    @Override
                    public MaybeSource<List<Boolean>> apply(final List<String> paths) {
                        final List<Maybe<Boolean>> maybes = new ArrayList<>();

                        for (final String path : paths) {
                            maybes.add(deleteRaw(new File(path)));
                        }

                        // Maybe.concat subscribes to the deletes sequentially. A delete that
                        // completes empty adds no entry to the list.
                        return Maybe.concat(maybes).toList().toMaybe();
                    }
                })
                .flatMap(new Function<List<Boolean>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final List<Boolean> booleans) {
                        return Maybe.just(true);
                    }
                });
    }

    // Copies every asset record the cache reports into the record store, sequentially. It emits
    // the list of what store returned, which can be shorter than the cache list if a store
    // completes empty. An empty cache emits an empty list.
    public Maybe<List<Asset>> fromCache() {
        return cacheObservable
                .fetchAll()
                .flatMap(new Function<List<Asset>, MaybeSource<List<Asset>>>() {
                    @Override
                    public MaybeSource<List<Asset>> apply(final List<Asset> assets) {
                        final List<Maybe<Asset>> maybes = new ArrayList<>();

                        for (final Asset asset : assets) {
                            maybes.add(dataObservable.store(asset));
                        }

                        return Maybe.concat(maybes).toList().toMaybe();
                    }
                });
    }

    public Maybe<String> localAssetPath(final String assetUrl) {
        return cacheObservable.localAssetPath(assetUrl);
    }

    // Looks up each id in the local record store only, in order. The filter completes empty unless
    // every id produced a record: for ids [4, 7] with only 4 stored, the list size is 1, not 2, so
    // nothing is emitted. Duplicate ids are looked up and counted separately. The JSON has the
    // shape {"_embedded":{"assets":[...]}}, with one object per record.
    public Maybe<String> assetDetailsAsString(final List<Long> assetIds) {
        final List<Maybe<Asset>> maybes = new ArrayList<>();

        for (final Long assetId : assetIds) {
            maybes.add(dataObservable.fetch(assetId));
        }

        return Maybe
                .concat(maybes)
                .toList()
                .filter(new Predicate<List<Asset>>() {
                    @Override
                    public boolean test(final List<Asset> assets) {
                        return assets.size() == assetIds.size();
                    }
                })
                .map(assetList -> {
                    final JSONObject assets = new JSONObject();
                    final JSONObject embedded = new JSONObject();
                    final JSONArray array = new JSONArray();

                    for (final Asset singleAsset : assetList) {
                        final JSONObject asset = new JSONObject();
                        // array.put runs last, so if any field put throws, for example when
                        // updatedAt is null, the partly built object is dropped. That record is
                        // then missing from the array, even though the size filter has already
                        // passed.
                        try {
                            asset.put("id", singleAsset.id);
                            asset.put("type", singleAsset.type);
                            asset.put("title", singleAsset.title);
                            asset.put("size", singleAsset.size);
                            asset.put("resourceLink", singleAsset.contentUrl);
                            asset.put("updatedAt", singleAsset.updatedAt.toString());
                            array.put(asset);
                        } catch (Exception ex) {
                            // do not add any asset if format is invalid
                        }
                    }

                    // If either put fails, the emitted string is the empty object serialised by
                    // assets.toString().
                    try {
                        embedded.put("assets", array);
                        assets.put("_embedded", embedded);
                    } catch (Exception e) {
                        // do not add any asset if format is invalid
                    }

                    return assets.toString();
                });
    }
}
