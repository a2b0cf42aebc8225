/*
 * Wraps AssetsCao operations on cached assets, files, raw resources and archives in RxJava Maybes.
 * Each Maybe is lazy and runs its work on the io scheduler once it is subscribed. Every method
 * builds its Maybe the same way: a Callable makes one call, and the Maybe emits that result,
 * completes empty when the result is null, or signals onError when the call throws. Most methods
 * catch any exception and substitute a default, which is null (an empty Maybe) for object results,
 * false for Boolean results and 0 for Long results; the rest let exceptions reach the subscriber
 * as onError. Only localAssetPath uses the stored Context, building a path itself rather than
 * calling AssetsCao.
 */
package de.dortevo.university.mobile.languageapplication.observable.assets;

import android.content.Context;
import android.graphics.Bitmap;

import de.dortevo.university.mobile.languageapplication.cache.cao.AssetsCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

/**
 * Holds no mutable state. Each call returns a fresh cold Maybe, so no AssetsCao call happens until
 * something subscribes, and subscribing again repeats the call.
 */
public class CacheObservable {

    /**
     * Target of every operation below except localAssetPath.
     */
    private final AssetsCao assetsCao;
    /**
     * Read only by localAssetPath, where it is passed to the files-directory lookup.
     */
    private final Context context;

    /**
     * Both collaborators are stored as given, with no null check. A null AssetsCao only fails once
     * a Maybe is subscribed, and then shows up as empty, false, 0 or onError depending on whether
     * that method catches.
     */
    public CacheObservable(
            final AssetsCao assetsCao,
            final Context context
    ) {
        this.assetsCao = assetsCao;
        this.context = context;
    }

    /**
     * Delegates to the two-argument constructor with the results of Fi.get for AssetsCao and
     * ApplicationContext. The second result fills the Context parameter, so it has to type as an
     * android Context.
     */
    public CacheObservable() {
        this(
                Fi.get(AssetsCao.class),
                Fi.get(ApplicationContext.class)
        );
    }



    /**
     * Any exception from AssetsCao is swallowed and leaves result null. Like a null date, this
     * makes the Maybe complete empty rather than error, so an empty completion covers both a
     * missing date and a failed lookup.
     */
    public Maybe<Date> assetLastModified(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<Date>() {
                    @Override
                    public Date call() {
                        Date result = null;
                        try {
                            result = assetsCao.assetLastModified(assetUrl);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Raw counterpart of assetLastModified, with the same rule that a failure gives an empty
     * Maybe.
     */
    public Maybe<Date> rawAssetLastModified(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<Date>() {
                    @Override
                    public Date call() {
                        Date result = null;
                        try {
                            result = assetsCao.rawAssetLastModified(assetUrl);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * On an exception the primitive default false is returned instead of null, so this Maybe
     * always emits a value and never completes empty. A thrown error and a genuine "does not
     * exist" both arrive as false.
     */
    public Maybe<Boolean> assetExists(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        boolean result = false;
                        try {
                            result = assetsCao.assetExists(assetUrl);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Raw counterpart of assetExists, with the same false-on-exception rule.
     */
    public Maybe<Boolean> rawAssetExists(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        boolean result = false;
                        try {
                            result = assetsCao.rawAssetExists(assetUrl);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits the Bitmap AssetsCao returns. A null Bitmap or any exception gives an empty
     * completion.
     */
    public Maybe<Bitmap> fetchAsset(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        Bitmap result = null;
                        try {
                            result = assetsCao.fetchAsset(assetUrl);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Forwards the string unchanged to fetchAssetByPath, with the same empty-on-null-or-exception
     * handling as fetchAsset.
     */
    public Maybe<Bitmap> fetchAssetByPath(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        Bitmap result = null;
                        try {
                            result = assetsCao.fetchAssetByPath(assetUrl);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits the File that fetchAssetAsFile returns, and completes empty when it returns null or
     * throws.
     */
    public Maybe<File> fetchAssetAsFile(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<File>() {
                    @Override
                    public File call() {
                        File result = null;
                        try {
                            result = assetsCao.fetchAssetAsFile(assetUrl);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * There is no catch here, unlike the fetch methods above. An exception from fetchTextAsset
     * reaches the subscriber as onError, while a null text still completes empty.
     */
    public Maybe<String> fetchTextAsset(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() {
                        return assetsCao.fetchTextAsset(assetUrl);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Also uncaught, so failures arrive as onError. The emitted InputStream passes to the
     * subscriber, and nothing in this method closes it.
     */
    public Maybe<InputStream> fetchBinaryAsset(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<InputStream>() {
                    @Override
                    public InputStream call() {
                        return assetsCao.fetchBinaryAsset(assetUrl);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits the Bitmap that storeAsset returns. A null return or any exception gives an empty
     * completion, so an empty result alone does not confirm the store.
     */
    public Maybe<Bitmap> storeAsset(final String assetUrl, final Bitmap bitmap) {
        return Maybe
                .fromCallable(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        Bitmap result = null;
                        try {
                            result = assetsCao.storeAsset(assetUrl, bitmap);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits the File that storeAssetAsFile returns, and completes empty on null or on any
     * exception.
     */
    public Maybe<File> storeAssetAsFile(final String assetUrl, final Bitmap bitmap) {
        return Maybe
                .fromCallable(new Callable<File>() {
                    @Override
                    public File call() {
                        File result = null;
                        try {
                            result = assetsCao.storeAssetAsFile(assetUrl, bitmap);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits false when the deletion throws, exactly as when AssetsCao reports false.
     */
    public Maybe<Boolean> deleteAsset(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        boolean result = false;
                        try {
                            result = assetsCao.deleteAsset(assetUrl);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * No catch, so an exception from the rename becomes onError rather than false, unlike
     * deleteAsset.
     */
    public Maybe<Boolean> renameAssetRaw(final String sourceAssetPath, final String destinationAssetPath) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return assetsCao.renameAssetRaw(sourceAssetPath, destinationAssetPath);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * The int resource id is captured and only used when the Maybe is subscribed. Exceptions
     * surface as onError, and a null File completes empty.
     */
    public Maybe<File> copyResourceRawToFiles(final int resourceId) {
        return Maybe
                .fromCallable(new Callable<File>() {
                    @Override
                    public File call() {
                        return assetsCao.copyResourceRawToFiles(resourceId);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * String overload of deleteRaw, chosen by argument type at compile time. Errors are not caught
     * and reach the subscriber as onError.
     */
    public Maybe<Boolean> deleteRaw(final String assetPath) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return assetsCao.deleteRaw(assetPath);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Forwards to deleteRawPath, which is a separate AssetsCao call from deleteRaw(String). Errors
     * arrive as onError.
     */
    public Maybe<Boolean> deleteRawPath(final String assetPath) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return assetsCao.deleteRawPath(assetPath);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * File overload of deleteRaw. A bare null argument would be ambiguous between this and the
     * String overload unless it is cast.
     */
    public Maybe<Boolean> deleteRaw(final File file) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return assetsCao.deleteRaw(file);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits the String that unzipAsset returns, and completes empty on null or on any exception.
     */
    public Maybe<String> unzipAsset(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() {
                        String result = null;
                        try {
                            result = assetsCao.unzipAsset(assetUrl);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Raw-path variant of unzipAsset, with the same empty-on-failure handling.
     */
    public Maybe<String> unzipAssetRaw(final String assetPath) {
        return Maybe
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() {
                        String result = null;
                        try {
                            result = assetsCao.unzipAssetRaw(assetPath);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * call() declares throws Exception, which Callable permits. Checked exceptions from
     * unzipAssetTo therefore pass straight through to onError without being wrapped.
     */
    public Maybe<String> unzipAssetTo(final String assetUrl, final String unzipLocation) {
        return Maybe
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return assetsCao.unzipAssetTo(assetUrl, unzipLocation);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same pass-through error handling as unzipAssetTo; emits the String that zipAsset returns.
     */
    public Maybe<String> zipAsset(final String assetUrl, final String zipFileName) {
        return Maybe
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return assetsCao.zipAsset(assetUrl, zipFileName);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * assetNames is forwarded unchanged as a single String. Exceptions become onError.
     */
    public Maybe<String> zipAssets(final String assetUrl, final String assetNames, final String zipFileName) {
        return Maybe
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return assetsCao.zipAssets(assetUrl, assetNames, zipFileName);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits 0 when sizeOnDisk throws, so a 0 covers both an empty asset and a failed lookup. The
     * boxed Long is never null, so this Maybe always emits.
     */
    public Maybe<Long> sizeOnDisk(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<Long>() {
                    @Override
                    public Long call() {
                        long result = 0;
                        try {
                            result = assetsCao.sizeOnDisk(assetUrl);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Raw counterpart of sizeOnDisk, with the same 0-on-exception result.
     */
    public Maybe<Long> rawSizeOnDisk(final String assetPath) {
        return Maybe
                .fromCallable(new Callable<Long>() {
                    @Override
                    public Long call() {
                        long result = 0;
                        try {
                            result = assetsCao.rawSizeOnDisk(assetPath);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Forwards the bitmap, compression format, quality and path unchanged; quality is not
     * range-checked here. Emits the returned String, or completes empty on null or on any
     * exception.
     */
    public Maybe<String> persistAsset(final Bitmap bitmap,
                                      final Bitmap.CompressFormat compressFormat,
                                      final int quality,
                                      final String assetPath) {
        return Maybe
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() {
                        String result = null;
                        try {
                            result = assetsCao.persistAsset(bitmap, compressFormat, quality, assetPath);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * The stream reaches AssetsCao only at subscription, on the io thread, not when this method is
     * called. It must therefore still be usable then, and nothing here closes it.
     */
    public Maybe<String> persistAsset(final InputStream inputStream,
                                      final String prefix) {
        return Maybe
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() {
                        String result = null;
                        try {
                            result = assetsCao.persistAsset(inputStream, prefix);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Stream overload with an explicit path and extension. It follows the same deferred hand-off
     * and empty-on-failure rules as the prefix overload.
     */
    public Maybe<String> persistAsset(final InputStream inputStream,
                                      final String assetPath,
                                      final String assetExtension) {
        return Maybe
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() {
                        String result = null;
                        try {
                            result = assetsCao.persistAsset(inputStream, assetPath, assetExtension);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Only the array reference is captured. Any change made to its contents before subscription is
     * what AssetsCao receives.
     */
    public Maybe<String> persistAsset(final byte[] content,
                                      final String prefixPath,
                                      final String extension) {
        return Maybe
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() {
                        String result = null;
                        try {
                            result = assetsCao.persistAsset(content, prefixPath, extension);
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }



    /**
     * No catch, so a failure while listing becomes onError. A null list completes empty.
     */
    public Maybe<List<String>> fetchAllLocalFiles() {
        return Maybe
                .fromCallable(new Callable<List<String>>() {
                    @Override
                    public List<String> call() {
                        return assetsCao.fetchAllLocalFiles();
                    }
                })
                .subscribeOn(Schedulers.io());
    }



    /**
     * An exception or a null list gives an empty completion, while an empty non-null list is still
     * emitted as a value.
     */
    public Maybe<List<Asset>> fetchAll() {
        return Maybe
                .fromCallable(new Callable<List<Asset>>() {
                    @Override
                    public List<Asset> call() {
                        List<Asset> result = null;
                        try {
                            result = assetsCao.fetchAll();
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Builds the path without asking AssetsCao whether the file exists, so the emitted path may
     * point to nothing.
     */
    public Maybe<String> localAssetPath(final String assetUrl) {
        return Maybe
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() {
                        String result = null;
                        try {
                            // Fully qualified because the android.content.Context import already
                            // takes the simple name Context in this file.
                            String root = de.dortevo.university.mobile.languageapplication.data.tools.Context
                                    .getFilesDir(context)
                                    .getAbsolutePath();
                            // Joins the root and the offline path, adding a slash only when
                            // needed. A root of "/x/files" becomes "/x/files/" followed by the
                            // path, and a root already ending in "/" is used as is. Any exception,
                            // including one from offlineAssetPath, leaves result null and the
                            // Maybe empty.
                            result = String.format(
                                    "%s%s%s",
                                    root,
                                    !root.endsWith("/")
                                            ? "/"
                                            : "",
                                    Assets.offlineAssetPath(assetUrl)
                            );
                        } catch (Exception exception) {
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

}
