/*
 * Decides whether a newer release apk exists and makes sure the asset for the right version is
 * available. fetchLatestVersion asks the API for the published version, and
 * checkForAnotherVersionAvailable compares it with the record stored under the "public" tag.
 * ensureLatestVersion uses that answer either to ensure the new version's asset and record it, or
 * to ensure the asset of the stored record; it then emits the string ensureAsset produced. Values
 * move between flatMap stages through AtomicReference holders created per method call, because
 * each stage receives only its predecessor's output.
 */
package de.dortevo.university.mobile.languageapplication.observable.releaseapk;

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseApk;
import de.dortevo.university.mobile.languageapplication.data.tools.ReleaseApks;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ReleaseApkUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class ReleaseApkObservable {

    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final AssetsObservable assetsObservable;

    public ReleaseApkObservable(final ApiObservable apiObservable, final DataObservable dataObservable, final AssetsObservable assetsObservable) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.assetsObservable = assetsObservable;
    }

    public ReleaseApkObservable() {
        this(Fi.get(ApiObservable.class), Fi.get(DataObservable.class), Fi.get(AssetsObservable.class));
    }

    public Maybe<String> fetchLatestVersion() {
        // The endpoint is a fixed string. The API layer turns any failure into empty completion,
        // so this Maybe never errors from the request itself.
        return apiObservable.fetchVersion("https://storage.example/releases/latest");
    }

    public Maybe<Boolean> checkForAnotherVersionAvailable() {
        final AtomicReference<String> versionAtomicReference = new AtomicReference<>();

        // In RxJava 3, defaultIfEmpty returns a Single, so toMaybe is needed to keep chaining
        // flatMap. The same pattern follows the database fetch. As a result, an unanswered API
        // request arrives here as an empty version string instead of skipping the rest of the
        // chain.
        return fetchLatestVersion().defaultIfEmpty("").toMaybe().flatMap(new Function<String, MaybeSource<ReleaseApk>>() {
            @Override
            public MaybeSource<ReleaseApk> apply(final String version) {
                // The version is saved before the database lookup because the next stage receives
                // only the stored record.
                versionAtomicReference.set(version);

                return dataObservable.fetch("public");
            }
        }).defaultIfEmpty(new ReleaseApk("public", "", "")).toMaybe().flatMap(new Function<ReleaseApk, MaybeSource<Boolean>>() {
            @Override
            public MaybeSource<Boolean> apply(final ReleaseApk releaseApk) {
                // When no record is stored for the tag, a placeholder record built from the tag
                // and two empty strings stands in for it, so the comparison below still runs.
                final String version = versionAtomicReference.get();
                // An empty version, from a failed or empty API response, ends the check with
                // ReleaseApkUndefinedException instead of a true or false answer.
                if (version.isEmpty()) {
                    return Maybe.error(new ReleaseApkUndefinedException());
                } else {
                    // Any difference counts, not only a higher version. For example, latest "1.3"
                    // against stored "1.2" gives true, and equal strings give false.
                    return Maybe.just(!version.equals(releaseApk.version));
                }
            }
        });
    }

    public Maybe<String> ensureLatestVersion() {
        final AtomicReference<String> atomicReferenceVersion = new AtomicReference<>();
        final AtomicReference<String> atomicReferencePath = new AtomicReference<>();

        // onErrorReturnItem(false) turns any failure of the check, including an undefined latest
        // version or a database error, into the branch that reuses the stored record.
        return checkForAnotherVersionAvailable()
                .onErrorReturnItem(false)
                .flatMap(new Function<Boolean, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final Boolean available) {
                        if (available) {
                            // The latest version is requested a second time here. If that request
                            // now comes back empty, the later stages are skipped and the doOnEvent
                            // below turns the empty completion into an error.
                            return fetchLatestVersion()
                                    .flatMap(new Function<String, MaybeSource<String>>() {
                                        @Override
                                        public MaybeSource<String> apply(final String version) throws Exception {
                                            atomicReferenceVersion.set(version);

                                            // The URL is derived from the version with
                                            // ReleaseApks.getUrl, the same call that fills the url
                                            // of the record stored below.
                                            return assetsObservable.ensureAsset(ReleaseApks.getUrl(version));
                                        }
                                    })
                                    .flatMap(new Function<String, MaybeSource<ReleaseApk>>() {
                                        @Override
                                        public MaybeSource<ReleaseApk> apply(final String path) {
                                            // The path is held aside because store emits the
                                            // record, not the path, and the last stage must emit
                                            // the path.
                                            atomicReferencePath.set(path);

                                            // The record is written only after ensureAsset has
                                            // emitted, so an asset step that fails or is empty
                                            // leaves the previous record in place.
                                            return dataObservable.store(new ReleaseApk("public", atomicReferenceVersion.get(), ReleaseApks.getUrl(atomicReferenceVersion.get())));
                                        }
                                    })
                                    .flatMap(new Function<ReleaseApk, MaybeSource<String>>() {
                                        @Override
                                        public MaybeSource<String> apply(final ReleaseApk releaseApk) {
                                            return Maybe.just(atomicReferencePath.get());
                                        }
                                    });

                        } else {
                            // With no newer version, the asset named by the stored record's url is
                            // ensured. If no record exists, the fetch completes empty and the
                            // chain ends empty.
                            return dataObservable.fetch("public").flatMap(new Function<ReleaseApk, MaybeSource<String>>() {
                                @Override
                                public MaybeSource<String> apply(final ReleaseApk releaseApk) {
                                    return assetsObservable.ensureAsset(releaseApk.url);
                                }
                            });
                        }
                    }
                })
                .doOnEvent(new BiConsumer<String, Throwable>() {
                    @Override
                    public void accept(final String path, final Throwable throwable) throws ReleaseApkUndefinedException {
                        // no path, whether empty or failed, means no usable release apk
                        if (path == null) {
                            // doOnEvent sees a null path both on empty completion and on error.
                            // Throwing here turns an empty completion into a
                            // ReleaseApkUndefinedException error, while an earlier error is
                            // combined with this exception into a CompositeException.
                            throw new ReleaseApkUndefinedException();
                        }
                    }
                });
    }

}
