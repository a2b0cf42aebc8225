/*
 * Fetches, inspects, persists and lists remote assets, choosing for each call between AssetsFao
 * and AssetsRao. doFetch and doPersist decide from the static AssetsRegister.assetsRedirectPath,
 * read when the Maybe is subscribed. listAssets decides from the path it is given. All work is
 * deferred to subscription on the IO scheduler. Lookup failures are folded into empty completion,
 * whereas persisting reports failures as typed errors.
 */
package de.dortevo.university.mobile.languageapplication.observable.assets;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.dortevo.university.mobile.languageapplication.api.fao.AssetsFao;
import de.dortevo.university.mobile.languageapplication.api.rao.AssetsRao;
import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.entity.AssetsRedirectPath;
import de.dortevo.university.mobile.languageapplication.data.tools.AssetsRedirectPaths;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.NoSpaceLeftOnDeviceException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.PersistAssetException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    @NonNull
    private final AssetsRao assetsRao;
    @NonNull
    private final AssetsFao assetsFao;

    public ApiObservable(@NonNull final AssetsRao assetsRao,
                         @NonNull final AssetsFao assetsFao) {
        this.assetsRao = assetsRao;
        this.assetsFao = assetsFao;
    }

    public ApiObservable() {
        this(Fi.get(AssetsRao.class), Fi.get(AssetsFao.class));
    }

    @NonNull
    public Maybe<Date> assetLastModified(@NonNull final String assetUrl) {
        return Maybe.fromCallable(new Callable<Date>() {
            @Override
            public Date call() {
                // Any Throwable is mapped to null, so the Maybe completes empty, and callers
                // cannot tell a missing date from a failure.
                try {
                    return assetsRao.assetLastModified(assetUrl);
                } catch (Throwable e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Maybe<Bitmap> fetchAsset(@NonNull final String assetUrl) {
        return Maybe.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                // Failures from either backend are swallowed the same way, giving an empty Maybe
                // instead of an error.
                try {
                    return doFetch(assetUrl);
                } catch (Throwable e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Maybe<Asset> fetchAssetData(@NonNull final String assetDataUrl) {
        return Maybe.fromCallable(new Callable<Asset>() {
            @Override
            public Asset call() {
                // As with the other lookups, a failure yields an empty Maybe, as does a null Asset
                // from the RAO.
                try {
                    return assetsRao.fetchAssetData(assetDataUrl);
                } catch (Throwable e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Maybe<String> persistAsset(@NonNull final String assetUrl) {
        return Maybe.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                // Unlike the lookups, persisting reports failure, so exceptions thrown below
                // become Maybe errors.
                try {
                    return doPersist(assetUrl);
                } catch (Throwable e) {
                    // Only an IOException whose message contains the ENOSPC text is reported as
                    // NoSpaceLeftOnDeviceException. Other IOExceptions and every other Throwable
                    // are wrapped in PersistAssetException together with the asset URL and the
                    // cause.
                    if (e instanceof IOException) {
                        String message = e.getMessage();
                        if (message != null && message.contains("write failed: ENOSPC (No space left on device)")) {
                            throw new NoSpaceLeftOnDeviceException();
                        }
                    }
                    throw new PersistAssetException(assetUrl, e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Maybe<List<String>> listAssets(@NonNull final String path,
                                          @NonNull final AssetsRedirectPath assetsRedirectPath) {
        return Maybe.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                // A null from doList completes the Maybe empty, so a non-FTP path and a failed
                // listing both look like no result.
                return doList(path, assetsRedirectPath);
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    private Bitmap doFetch(@NonNull final String assetUrl) throws Exception {
        // The register field is read on each call, so a change to it affects fetches subscribed
        // afterwards.
        if (AssetsRedirectPaths.isFtp(AssetsRegister.assetsRedirectPath)) {
            return assetsFao.fetchAsset(assetUrl, AssetsRegister.assetsRedirectPath);
        } else {
            return assetsRao.fetchAsset(assetUrl);
        }
    }

    @NonNull
    private String doPersist(@NonNull final String assetUrl) throws Exception {
        if (AssetsRedirectPaths.isFtp(AssetsRegister.assetsRedirectPath)) {
            return assetsFao.persistAsset(assetUrl, AssetsRegister.assetsRedirectPath);
        } else {
            return assetsRao.persistAsset(assetUrl);
        }
    }

    // Listing is only supported for FTP redirect paths.
    @Nullable
    private List<String> doList(@NonNull final String path,
                                @NonNull final AssetsRedirectPath assetsRedirectPath) {
        // Uses the passed redirect path rather than AssetsRegister, so a listing can target a
        // different path than fetches and persists use.
        if (AssetsRedirectPaths.isFtp(assetsRedirectPath)) {
            try {
                return assetsFao.listAssets(path, assetsRedirectPath);
            } catch (Throwable e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
