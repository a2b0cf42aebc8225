/*
 * Serves binary assets behind token authorization through an in-memory byte cache. All cache state
 * is static, so every subclass and instance shares it. doServe asks the subclass for a cache key,
 * a data supplier and a MIME type. A hit is served directly; a miss loads the bytes, caches them
 * and serves them, or returns 404 when nothing was loaded. One lock guards the cache map, the
 * access-order tracker and the running byte total so the three stay consistent.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers;

import de.dortevo.university.mobile.languageapplication.data.tools.Files;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import timber.log.Timber;

public abstract class CacheAuthorizationHandler extends AuthorizationRequired {

    public CacheAuthorizationHandler(final ServeShared serveShared) {
        super(serveShared);
    }

    /**
     * This is only the initial capacity of the LRU tracker; no limit on the number of entries is
     * enforced from it.
     */
    private static final int CACHE_SIZE = 100;
    private static final long MAX_CACHE_SIZE = 5L * 1024 * 1024; // 5MB
    /**
     * Sum of the lengths of all cached arrays; it is only changed while lock is held.
     */
    private static long currentCacheSize = 0;
    private static final ConcurrentHashMap<String, byte[]> cache = new ConcurrentHashMap<>();
    /**
     * Access-ordered, so each get or put moves a key to the end and the iterator's first key is
     * the least recently used one. The stored nanoTime values are never read.
     */
    private static final LinkedHashMap<String, Long> lruTracker = new LinkedHashMap<>(CACHE_SIZE, 0.75f, true);
    private static final ReentrantLock lock = new ReentrantLock();

    public static void clearCache() {
        lock.lock();
        try {
            cache.clear();
            lruTracker.clear();
            currentCacheSize = 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lets callers fill the cache ahead of a request, under the same size and memory rules as a
     * cache miss.
     */
    public void addToCache(final String cacheKey, final byte[] fileData) {
        cacheAsset(cacheKey, fileData);
    }

    protected abstract String getCacheKey();

    /**
     * The default supplier reads the file returned by getAssetFile on each cache miss; subclasses
     * override either this method or getAssetFile.
     */
    protected Supplier<byte[]> getDataSupplier() {
        return new Supplier<byte[]>() {
            @Override
            public byte[] get() {
                return Files.readFileToByteArray(getAssetFile());
            }
        };
    }

    protected String mimetype() {
        return "application/octet-stream";
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        final String cacheKey = getCacheKey();
        final Supplier<byte[]> dataSupplier = getDataSupplier();
        final String mime = mimetype();

        return serveWithCache(cacheKey, dataSupplier, mime);
    }

    private NanoHTTPD.Response serveWithCache(final String cacheKey,
                                      final Supplier<byte[]> dataSupplier,
                                      final String mimeType) {
        byte[] data = getCachedAsset(cacheKey);
        if (data != null) {
            Timber.d("Serving from cache: %s", cacheKey);
            return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    mimeType,
                    new ByteArrayInputStream(data),
                    data.length
            );
        }

        // Null or zero-length data is never cached and ends in the 404 below, so an empty asset is
        // reported as not found.
        data = dataSupplier.get();
        if (data != null && data.length != 0) {
            cacheAsset(cacheKey, data);
            return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    mimeType,
                    new ByteArrayInputStream(data),
                    data.length
            );
        } else {
            return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.NOT_FOUND,
                    "application/json",
                    "{\"error\":\"resource not found\"}"
            );
        }
    }

    private byte[] getCachedAsset(final String cacheKey) {
        lock.lock();
        try {
            final byte[] data = cache.get(cacheKey);
            if (data != null) {
                // This lookup is done only for its side effect of marking the key as most recently
                // used. It must run under the lock because an access-ordered get changes the map.
                lruTracker.get(cacheKey);
            }
            return data;
        } finally {
            lock.unlock();
        }
    }

    private void cacheAsset(final String cacheKey, final byte[] fileData) {
        lock.lock();
        try {
            final long fileSize = fileData.length;

            // A single asset over 5 MB could never fit even in an empty cache, so it is skipped;
            // the caller still serves it uncached.
            if (fileSize > MAX_CACHE_SIZE) {
                Timber.d("Asset too large to cache: %s. Size: %d", cacheKey, fileSize);
                return;
            }

            boolean needsEviction;
            long freedSize = 0;
            // Evicts least recently used entries until the JVM heap has room for what is still
            // needed, and each freed array lowers that need: a 3 MB file needs only 2 MB of
            // headroom after 1 MB is evicted. The last check result is kept in needsEviction so
            // the test below knows whether the loop stopped because the tracker ran empty.
            while ((needsEviction = needsEviction(fileSize - freedSize)) && !lruTracker.isEmpty()) {
                final String eldestKey = lruTracker.keySet().iterator().next();
                final byte[] removedData = cache.remove(eldestKey);
                if (removedData != null) {
                    currentCacheSize -= removedData.length;
                    freedSize += removedData.length;
                    Timber.d("Evicted asset %s to free memory. New cache size: %d", eldestKey, currentCacheSize);
                }
                lruTracker.remove(eldestKey);
            }

            // The tracker emptied while heap room was still short, so the asset is not cached.
            if (needsEviction) {
                Timber.d("Not enough memory to cache asset: %s. Required: %d, Available: %d", cacheKey, fileSize, Runtime.getRuntime().freeMemory());
                return;
            }

            // This loop enforces the 5 MB cache limit. With 4 MB cached and a 2 MB file, eldest
            // entries are removed until at most 3 MB remain.
            while (currentCacheSize + fileSize > MAX_CACHE_SIZE && !lruTracker.isEmpty()) {
                final String eldestKey = lruTracker.keySet().iterator().next();
                final byte[] removedData = cache.remove(eldestKey);
                if (removedData != null) {
                    currentCacheSize -= removedData.length;
                    Timber.d("Evicted asset %s due to cache size limit. New cache size: %d", eldestKey, currentCacheSize);
                }
                lruTracker.remove(eldestKey);
            }

            // When an existing key is replaced, the old length is subtracted first so the total
            // counts each key once.
            final byte[] previousData = cache.put(cacheKey, fileData);
            if (previousData != null) {
                currentCacheSize -= previousData.length;
            }
            currentCacheSize += fileSize;
            lruTracker.put(cacheKey, System.nanoTime());
            Timber.d("Cached asset: %s, New Cache Size: %d", cacheKey, currentCacheSize);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Available heap is the maximum heap minus the memory in use. For example, max 256 MB, total
     * 200 MB and free 50 MB gives 150 MB used and 106 MB available.
     */
    private boolean needsEviction(final long newFileSize) {
        final Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory();
        final long totalMemory = runtime.totalMemory();
        final long freeMemory = runtime.freeMemory();

        final long usedMemory = totalMemory - freeMemory;
        final long availableMemory = maxMemory - usedMemory;

        return availableMemory < newFileSize;
    }

    protected File getAssetFile() {
        return null;
    }
}
