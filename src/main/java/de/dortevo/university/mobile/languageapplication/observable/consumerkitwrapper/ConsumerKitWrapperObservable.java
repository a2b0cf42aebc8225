/*
 * Checks whether a newer consumer kit is published for the "public" or "experimental" channel, and
 * makes sure the matching asset is present, returning its path. A check fetches the remote version
 * string and loads the record stored under the channel tag from DataObservable. It reports true
 * only when the remote version is non-empty and differs from the stored one. The ensure methods
 * then either fetch the new asset, save a record for it and emit the asset path, or fall back to
 * the asset named by the stored record. Values that a later step of a chain needs are carried in
 * AtomicReference holders created fresh on each call.
 */
package de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper;

import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;
import de.dortevo.university.mobile.languageapplication.data.tools.ConsumerKitWrappers;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class ConsumerKitWrapperObservable {
    private final ApiObservable                                     apiObservable;
    private final DataObservable                                    dataObservable;
    private final AssetsObservable                                  assetsObservable;

    public ConsumerKitWrapperObservable(
            final ApiObservable apiObservable,
            final DataObservable dataObservable,
            final AssetsObservable assetsObservable
    ) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.assetsObservable = assetsObservable;
    }

    /**
     * Resolves all three collaborators through Fi.get, so each instance uses whatever that factory
     * hands back for ApiObservable, DataObservable and AssetsObservable.
     */
    public ConsumerKitWrapperObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(AssetsObservable.class)
        );
    }

    /**
     * Emits the version string read from the fixed current-channel address; whether a failed
     * request shows up as an error or as empty is decided by apiObservable.fetchVersion.
     */
    public Maybe<String> fetchCurrentVersion() {
        return apiObservable.fetchVersion("https://assets.example/consumer-kit/current_version");
    }

    public Maybe<String> fetchExperimentalVersion() {
        return apiObservable.fetchVersion("https://assets.example/consumer-kit/experimental_version");
    }

    /**
     * Emits true when a usable remote version exists and differs from the stored "public" record,
     * and false otherwise. For example, remote "7" against stored "6" gives true, while remote ""
     * or stored "7" gives false. Errors from either source pass through unchanged.
     */
    public Maybe<Boolean> checkForAnotherVersionAvailable() {
        // Holds the remote version across the flatMap steps, because the last step receives only
        // the stored record; it is local to this call, so parallel checks do not share it.
        final AtomicReference<String> versionAtomicReference = new AtomicReference<>();

        // An empty version answer becomes "" so the chain keeps running and the final test reads
        // it as no update; defaultIfEmpty yields a Single, so toMaybe turns it back into a Maybe
        // for the following flatMap.
        return fetchCurrentVersion()
                .defaultIfEmpty("")
                .toMaybe()
                .flatMap(new Function<String, MaybeSource<ConsumerKitWrapper>>() {
                    @Override
                    public MaybeSource<ConsumerKitWrapper> apply(final String version) {
                        // Must be set before the record lookup, since the comparison step reads it
                        // after this function returns.
                        versionAtomicReference.set(version);
                        // Completes empty when no record is stored for the tag. The placeholder
                        // added next stands in for it, so the comparison still runs and any
                        // non-empty remote version counts as new.
                        return dataObservable.fetch("public");
                    }
                })
                .defaultIfEmpty(new ConsumerKitWrapper("public", "", ""))
                .toMaybe()
                .flatMap(new Function<ConsumerKitWrapper, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final ConsumerKitWrapper consumerKitWrapper) {
                        final String currentVersion = versionAtomicReference.get();

                        // Both conditions are needed: an empty remote version must not report an
                        // update, even though the placeholder record carries no real version
                        // either.
                        return Maybe.just(
                                !currentVersion.equals("")
                                        && !currentVersion.equals(consumerKitWrapper.version)
                        );
                    }
                });
    }

    /**
     * Experimental counterpart of checkForAnotherVersionAvailable, using the experimental version
     * address and the "experimental" tag, with the same empty-version and missing-record defaults.
     */
    public Maybe<Boolean> checkForAnotherExperimentalVersionAvailable() {
        final AtomicReference<String> versionAtomicReference = new AtomicReference<>();

        return fetchExperimentalVersion()
                .defaultIfEmpty("")
                .toMaybe()
                .flatMap(new Function<String, MaybeSource<ConsumerKitWrapper>>() {
                    @Override
                    public MaybeSource<ConsumerKitWrapper> apply(final String version) {
                        // Saved before the lookup so the final comparison can read it.
                        versionAtomicReference.set(version);
                        return dataObservable.fetch("experimental");
                    }
                })
                .defaultIfEmpty(new ConsumerKitWrapper("experimental", "", ""))
                .toMaybe()
                .flatMap(new Function<ConsumerKitWrapper, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final ConsumerKitWrapper consumerKitWrapper) {
                        final String currentVersion = versionAtomicReference.get();

                        return Maybe.just(
                             !currentVersion.equals("")
                                     && !currentVersion.equals(consumerKitWrapper.version)
                        );
                    }
                });
    }

    /**
     * Emits the local path of the "public" consumer kit asset. When an update is reported, the
     * asset for the new version is ensured first and the record is stored only after that. A
     * failed or empty asset step therefore leaves the old record in place, and the next check
     * still reports the update. With no update, the stored record's asset is used. The result is
     * empty when nothing is stored and no update is found.
     */
    public Maybe<String> ensureCurrentVersion() {
        // Carry the version and the asset path between steps: the store step needs the version,
        // and the final step must emit the path instead of the stored record.
        final AtomicReference<String> atomicReferenceVersion = new AtomicReference<>();
        final AtomicReference<String> atomicReferencePath = new AtomicReference<>();

        return checkForAnotherVersionAvailable()
                .flatMap(new Function<Boolean, MaybeSource<String>> () {
                    @Override
                    public MaybeSource<String> apply(final Boolean aBoolean) {
                        if (aBoolean) {
                            // The version is requested a second time here instead of reusing the
                            // value from the check.
                            return fetchCurrentVersion()
                                    .flatMap(
                                            new Function<String, MaybeSource<String>>() {
                                                @Override
                                                public MaybeSource<String> apply(final String version) throws Exception {
                                                    atomicReferenceVersion.set(version);
                                                    // The string ensureAsset emits is taken as the asset
                                                    // path and becomes this method's result; if it
                                                    // completes empty, nothing is stored.
                                                    return assetsObservable.ensureAsset(
                                                            ConsumerKitWrappers.getUrl(version)
                                                    );
                                                }
                                            }
                                    )
                                    .flatMap(
                                            new Function<String, MaybeSource<ConsumerKitWrapper>>() {
                                                @Override
                                                public MaybeSource<ConsumerKitWrapper> apply(final String path) {
                                                    atomicReferencePath.set(path);
                                                    // The record keeps the tag, the new version and the
                                                    // same asset URL that was just ensured.
                                                    return dataObservable.store(
                                                            new ConsumerKitWrapper(
                                                                    "public",
                                                                    atomicReferenceVersion.get(),
                                                                    ConsumerKitWrappers.getUrl(atomicReferenceVersion.get())
                                                            )
                                                    );
                                                }
                                            }
                                    )
                                    .flatMap(new Function<ConsumerKitWrapper, MaybeSource<String>>() {
                                        @Override
                                        public MaybeSource<String> apply(final ConsumerKitWrapper consumerKitWrapper) {
                                            // Emits the path saved before the store step and drops
                                            // the stored record.
                                            return Maybe.just(atomicReferencePath.get());
                                        }
                                    });
                        } else {
                            // No newer version, so fall back to the asset of the stored "public"
                            // record.
                            return ensureLocalVersion("public");
                        }
                    }
                });
    }

    /**
     * Experimental counterpart of ensureCurrentVersion, using the experimental address and the
     * "experimental" tag in both the check and the stored record.
     */
    public Maybe<String> ensureExperimentalVersion() {
        final AtomicReference<String> atomicReferenceVersion = new AtomicReference<>();
        final AtomicReference<String> atomicReferencePath = new AtomicReference<>();

        return checkForAnotherExperimentalVersionAvailable()
                .flatMap(new Function<Boolean, MaybeSource<String>> () {
                    @Override
                    public MaybeSource<String> apply(final Boolean aBoolean) {
                        if (aBoolean) {
                            return fetchExperimentalVersion()
                                    .flatMap(
                                            new Function<String, MaybeSource<String>>() {
                                                @Override
                                                public MaybeSource<String> apply(final String version) throws Exception {
                                                    // Kept for the store step, which receives only the
                                                    // asset path.
                                                    atomicReferenceVersion.set(version);
                                                    return assetsObservable.ensureAsset(
                                                            ConsumerKitWrappers.getUrl(version)
                                                    );
                                                }
                                            }
                                    )
                                    .flatMap(
                                            new Function<String, MaybeSource<ConsumerKitWrapper>>() {
                                                @Override
                                                public MaybeSource<ConsumerKitWrapper> apply(final String path) {
                                                    atomicReferencePath.set(path);
                                                    return dataObservable.store(
                                                            new ConsumerKitWrapper(
                                                                    "experimental",
                                                                    atomicReferenceVersion.get(),
                                                                    ConsumerKitWrappers.getUrl(atomicReferenceVersion.get())
                                                            )
                                                    );
                                                }
                                            }
                                    )
                                    .flatMap(new Function<ConsumerKitWrapper, MaybeSource<String>>() {
                                        @Override
                                        public MaybeSource<String> apply(final ConsumerKitWrapper consumerKitWrapper) {
                                            return Maybe.just(atomicReferencePath.get());
                                        }
                                    });
                        } else {
                            // No newer experimental version, so use the stored experimental
                            // record's asset.
                            return ensureLocalVersion("experimental");
                        }
                    }
                });
    }

    /**
     * Looks up the record stored under the tag and ensures the asset at its contentUrl, emitting
     * that asset's path. Completes empty when no record exists for the tag.
     */
    public Maybe<String> ensureLocalVersion(final String tag) {
        return dataObservable.fetch(tag)
                .flatMap(new Function<ConsumerKitWrapper, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final ConsumerKitWrapper consumerKitWrapper) {
                        return assetsObservable.ensureAsset(consumerKitWrapper.contentUrl);
                    }
                });
    }
}
