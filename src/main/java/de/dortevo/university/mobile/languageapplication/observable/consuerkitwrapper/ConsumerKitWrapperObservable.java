/*
 * Decides whether the consumer kit wrapper must be updated and returns the local file path of its
 * asset. The check compares the version reported by the API with the one stored through
 * DataObservable. When they differ, the new version is stored with a URL from
 * ConsumerKitWrappers.getUrl and its asset is fetched through AssetsObservable; otherwise the
 * stored wrapper's asset is used. An AtomicReference carries the API version from the check into
 * the update step, because the Maybe chain passes only the Boolean forward.
 */
package de.dortevo.university.mobile.languageapplication.observable.consuerkitwrapper;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;
import de.dortevo.university.mobile.languageapplication.data.tools.ConsumerKitWrappers;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.functions.Function;

import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class ConsumerKitWrapperObservable {
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final AssetsObservable assetsObservable;

    public ConsumerKitWrapperObservable(ApiObservable apiObservable, DataObservable dataObservable, AssetsObservable assetsObservable) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.assetsObservable = assetsObservable;
    }

    public ConsumerKitWrapperObservable() {
        this(Fi.get(ApiObservable.class), Fi.get(DataObservable.class), Fi.get(AssetsObservable.class));
    }

    //  returns the latest version

    public Maybe<String> fetchLatestVersion() {
        // The URL comes from Settings.consumerKitLatestVersionUrl; failures and null replies
        // arrive as an empty Maybe.
        return apiObservable.fetchLatestVersion(Settings.consumerKitLatestVersionUrl);
    }

    //  returns true if the version on the api is known and different from the local one, else false

    public Maybe<Boolean> checkForAnotherVersionAvailable() {
        // A fresh reference is created for each call, so separate checks never share a version.
        return checkForAnotherVersionAvailable(new AtomicReference<String>());
    }

    /**
     * Empty results are replaced at each step so the chain always reaches the final comparison: an
     * empty API reply becomes "", and an empty database becomes a wrapper with empty fields. For
     * example, API 2.1 with 2.0 stored gives true, API 2.1 with nothing stored gives true, and no
     * API reply gives false whatever is stored. Without the first default, an empty API reply
     * would skip setting the reference and the comparison would read null.
     */
    private Maybe<Boolean> checkForAnotherVersionAvailable(final AtomicReference<String> versionAtomicReference) {
        return fetchLatestVersion()
                .defaultIfEmpty("")
                .flatMap(
                        new Function<String, MaybeSource<ConsumerKitWrapper>>() {
                            @Override
                            public MaybeSource<ConsumerKitWrapper> apply(String version) {
                                // The version is set before the database fetch so that the next
                                // step and ensureLatestVersion can read it after this flatMap has
                                // finished.
                                versionAtomicReference.set(version);
                                return dataObservable.fetch();
                            }
                        }
                )
                .defaultIfEmpty(new ConsumerKitWrapper("", ""))
                .flatMap(
                        new Function<ConsumerKitWrapper, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(ConsumerKitWrapper consumerKitWrapper) {
                                String version = versionAtomicReference.get();
                                return Maybe.just(
                                        !version.equals("")
                                                && !version.equals(consumerKitWrapper.version)
                                );
                            }
                        }
                );
    }

    //  returns a Maybe of the filePath if db and asset are fine,
    //  else stores the latest version, downloads the new asset and returns its filePath

    public Maybe<String> ensureLatestVersion() {
        final AtomicReference<String> versionAtomicReference = new AtomicReference<>();
        return checkForAnotherVersionAvailable(versionAtomicReference)
                .flatMap(
                        new Function<Boolean, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(Boolean checked) {
                                // checked is true only when the API version is non-empty and
                                // differs from the stored one, so the reference here holds that
                                // API version.
                                if (checked) {
                                    // The version found by the check is reused here.
                                    return Maybe.just(versionAtomicReference.get())
                                            .flatMap(
                                                    new Function<String, MaybeSource<ConsumerKitWrapper>>() {
                                                        @Override
                                                        public MaybeSource<ConsumerKitWrapper> apply(String __) {
                                                            // The new wrapper is saved before its asset is
                                                            // requested, so the database holds the new version
                                                            // even if the asset step later fails or yields
                                                            // nothing.
                                                            return dataObservable
                                                                    .store(
                                                                            new ConsumerKitWrapper(
                                                                                    ConsumerKitWrappers.getUrl(__),
                                                                                    __
                                                                            )
                                                                    );
                                                        }
                                                    }
                                            )
                                            .flatMap(
                                                    new Function<ConsumerKitWrapper, MaybeSource<String>>() {
                                                        @Override
                                                        public MaybeSource<String> apply(ConsumerKitWrapper consumerKitWrapper) {
                                                            return assetsObservable.ensureAsset(consumerKitWrapper.contentUrl);
                                                        }
                                                    }
                                            );
                                } else {
                                    // When there is no newer version or no API reply, the stored
                                    // wrapper is used as it is.
                                    return ensureLocalVersion();
                                }
                            }
                        }
                );
    }

    //  returns a filePath of the currently stored consumerkitwrapper in the db

    public Maybe<String> ensureLocalVersion() {
        // Completes empty when the dao returns no wrapper, because the flatMap then never runs.
        return dataObservable
                .fetch()
                .flatMap(
                        new Function<ConsumerKitWrapper, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(ConsumerKitWrapper consumerKitWrapper) {
                                return assetsObservable.ensureAsset(consumerKitWrapper.contentUrl);
                            }
                        }
                );
    }
}
