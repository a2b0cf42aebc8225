/*
 * Finds, checks and installs the avatar offline bundle by combining a locally stored copy with one
 * fetched from the bundle endpoint. Each public method that needs the network first fetches the
 * endpoint list, then passes the bundle endpoint to a private overload that does the work.
 * Installing runs its steps in a fixed order: get the bundle, ensure and unzip its content asset,
 * call deleteInternals, import five json files from the unzipped folder one after another, and, if
 * all five emitted a value, mark the bundle installed and store it again. Several methods turn an
 * empty result into an AvatarOfflineBundleUndefinedException, so callers get an error instead of a
 * silent completion.
 */
package de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodyItem;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleSlot;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.AvatarOfflineBundleUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class AvatarOfflineBundleObservable {

    /**
     * The api collaborator fetches the bundle from its endpoint and reads the json lists from
     * paths inside the unzipped folder. The data collaborator stores and reads them locally. None
     * of the four fields is reassigned after construction.
     */
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final AssetsObservable assetsObservable;

    /**
     * Takes every collaborator from the caller, so callers can pass their own instances instead of
     * the ones the no-argument constructor resolves.
     */
    public AvatarOfflineBundleObservable(
            final ApiObservable injectedApiObservable,
            final DataObservable injectedDataObservable,
            final ApiEndpointsObservable injectedApiEndpointsObservable,
            final AssetsObservable injectedAssetsObservable
    ) {
        apiObservable = injectedApiObservable;
        dataObservable = injectedDataObservable;
        apiEndpointsObservable = injectedApiEndpointsObservable;
        assetsObservable = injectedAssetsObservable;
    }

    /**
     * Delegates to the injecting constructor with instances looked up by class through Fi.get.
     */
    public AvatarOfflineBundleObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(AssetsObservable.class)
        );
    }

    /**
     * The endpoint lookup comes first. If it completes empty, flatMap never runs and the result
     * completes empty: the null check in the private overload is never reached.
     */
    public Maybe<AvatarOfflineBundle> fetchAvatarOfflineBundle(final User user) {
        return apiEndpointsObservable.fetch().flatMap(
                new Function<ApiEndpoints, MaybeSource<AvatarOfflineBundle>>() {
                    @Override
                    public MaybeSource<AvatarOfflineBundle> apply(
                            final ApiEndpoints apiEndpoints
                    ) {
                        return fetchAvatarOfflineBundle(
                                Hal.safe(apiEndpoints.avatarOfflineBundle), user
                        );
                    }
                }
        );
    }

    /**
     * Prefers the stored bundle. Maybe.concat subscribes to the remote request only after the
     * local fetch completes empty, and firstElement stops at the first value, so a stored bundle
     * is returned without subscribing to the server request. A bundle fetched remotely goes
     * through dataObservable.store, and whatever store emits becomes the result.
     */
    private Maybe<AvatarOfflineBundle> fetchAvatarOfflineBundle(
            final String apiEndpointAvatarOfflineBundle, final User user
    ) {
        return Maybe.concat(
                dataObservable.fetch(),
                apiObservable.fetchAvatarOfflineBundle(
                        apiEndpointAvatarOfflineBundle, user
                ).flatMap(
                        new Function<AvatarOfflineBundle, MaybeSource<AvatarOfflineBundle>>() {
                            @Override
                            public MaybeSource<AvatarOfflineBundle> apply(
                                    final AvatarOfflineBundle avatarOfflineBundle
                            ) {
                                return dataObservable.store(avatarOfflineBundle);
                            }
                        }
                )
        )
                .firstElement()
                .doOnEvent(new BiConsumer<AvatarOfflineBundle, Throwable>() {
                    @Override
                    public void accept(
                            final AvatarOfflineBundle avatarOfflineBundle,
                            final Throwable throwable
                    ) throws AvatarOfflineBundleUndefinedException {
                        // RxJava calls this on success, on empty completion and on error, and the
                        // value is null in the last two cases. So when neither local storage nor
                        // the server yields a bundle, the caller gets
                        // AvatarOfflineBundleUndefinedException instead of an empty completion. An
                        // upstream error also arrives here with a null value, so this exception is
                        // raised on top of it.
                        if (avatarOfflineBundle == null) {
                            throw new AvatarOfflineBundleUndefinedException();
                        }
                    }
                });
    }

    /**
     * Works like fetchAvatarOfflineBundle but ignores any stored copy and always asks the server.
     * An empty endpoint lookup again gives an empty result without an exception.
     */
    public Maybe<AvatarOfflineBundle> fetchOnlineAvatarOfflineBundle(final User user) {
        return apiEndpointsObservable.fetch().flatMap(
                new Function<ApiEndpoints, MaybeSource<AvatarOfflineBundle>>() {
                    @Override
                    public MaybeSource<AvatarOfflineBundle> apply(
                            final ApiEndpoints apiEndpoints
                    ) {
                        return fetchOnlineAvatarOfflineBundle(
                                Hal.safe(apiEndpoints.avatarOfflineBundle), user
                        );
                    }
                }
        );
    }

    /**
     * Replaces the stored entry with the fresh remote bundle. deleteEntry must emit a value before
     * store runs, and that Boolean is ignored. If the remote fetch, deleteEntry or store completes
     * empty, the check below turns this into an error.
     */
    private Maybe<AvatarOfflineBundle> fetchOnlineAvatarOfflineBundle(
            final String apiEndpointAvatarOfflineBundle, final User user
    ) {
        return apiObservable.fetchAvatarOfflineBundle(
                apiEndpointAvatarOfflineBundle, user
        ).flatMap(
                new Function<AvatarOfflineBundle, MaybeSource<AvatarOfflineBundle>>() {
                    @Override
                    public MaybeSource<AvatarOfflineBundle> apply(
                            final AvatarOfflineBundle avatarOfflineBundle
                    ) {
                        return dataObservable.deleteEntry().flatMap(
                                new Function<Boolean, MaybeSource<AvatarOfflineBundle>>() {
                                    @Override
                                    public MaybeSource<AvatarOfflineBundle> apply(
                                            final Boolean aBoolean
                                    ) {
                                        return dataObservable.store(avatarOfflineBundle);
                                    }
                                }
                        );
                    }
                }
        ).doOnEvent(new BiConsumer<AvatarOfflineBundle, Throwable>() {
            @Override
            public void accept(
                    final AvatarOfflineBundle avatarOfflineBundle,
                    final Throwable throwable
            ) throws AvatarOfflineBundleUndefinedException {
                if (avatarOfflineBundle == null) {
                    throw new AvatarOfflineBundleUndefinedException();
                }
            }
        });
    }

    /**
     * Reads only local storage and never contacts the server. If nothing is stored, the caller
     * gets AvatarOfflineBundleUndefinedException.
     */
    public Maybe<AvatarOfflineBundle> fetchLocalAvatarOfflineBundle() {
        return dataObservable.fetch().doOnEvent(new BiConsumer<AvatarOfflineBundle, Throwable>() {
            @Override
            public void accept(
                    final AvatarOfflineBundle avatarOfflineBundle,
                    final Throwable throwable
            ) throws AvatarOfflineBundleUndefinedException {
                if (avatarOfflineBundle == null) {
                    throw new AvatarOfflineBundleUndefinedException();
                }
            }
        });
    }

    /**
     * Passes the stored body list straight through with no empty check, so this can complete empty
     * rather than fail.
     */
    public Maybe<List<AvatarOfflineBundleBody>> fetchAvatarOfflineBundleBodies() {
        return dataObservable.fetchBodies();
    }

    /**
     * Emits true when the remote bundle differs from the stored one according to equals. As with
     * the other public methods, an empty endpoint lookup gives an empty result.
     */
    public Maybe<Boolean> checkAvatarOfflineBundleUpdateAvailable(final User user) {
        return apiEndpointsObservable.fetch().flatMap(
                new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final ApiEndpoints apiEndpoints
                    ) {
                        return checkAvatarOfflineBundleUpdateAvailable(
                                Hal.safe(apiEndpoints.avatarOfflineBundle), user
                        );
                    }
                }
        );
    }

    private Maybe<Boolean> checkAvatarOfflineBundleUpdateAvailable(
            final String apiEndpointAvatarOfflineBundle, final User user
    ) {
        // Both sources are made to emit exactly one value: a missing stored bundle becomes
        // AvatarOfflineBundle.empty(). defaultIfEmpty returns a Single, so toMaybe turns it back
        // into a Maybe for concat. Concat subscribes to the two in order, so when neither fails,
        // toList yields a list of two and the indexes 0 and 1 below exist.
        return Maybe.concat(
                dataObservable.fetch().defaultIfEmpty(AvatarOfflineBundle.empty()).toMaybe(),
                apiObservable.fetchAvatarOfflineBundle(
                        apiEndpointAvatarOfflineBundle, user
                ).doOnEvent(new BiConsumer<AvatarOfflineBundle, Throwable>() {
                    @Override
                    public void accept(
                            final AvatarOfflineBundle avatarOfflineBundle,
                            final Throwable throwable
                    ) throws AvatarOfflineBundleUndefinedException {
                        // This runs before defaultIfEmpty, so an empty remote response is already
                        // an error here. The remote side's empty placeholder is therefore never
                        // reached through an empty completion.
                        if (avatarOfflineBundle == null) {
                            throw new AvatarOfflineBundleUndefinedException();
                        }
                    }
                }).defaultIfEmpty(AvatarOfflineBundle.empty()).toMaybe()
        )
                .toList()
                .toMaybe()
                .flatMap(
                        new Function<List<AvatarOfflineBundle>, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(
                                    final List<AvatarOfflineBundle> avatarOfflineBundles
                            ) {
                                // first entry is the stored bundle, second the remote one
                                AvatarOfflineBundle storedBundle = avatarOfflineBundles.get(0);
                                AvatarOfflineBundle remoteBundle = avatarOfflineBundles.get(1);
                                // Rejects a remote bundle that reports itself empty, so no update
                                // answer is based on an empty remote bundle.
                                if (remoteBundle.isEmpty()) {
                                    throw new AvatarOfflineBundleUndefinedException();
                                }
                                // Any difference counts as an update, including the case where
                                // nothing was stored and the stored side is the empty placeholder.
                                // A stored bundle equal to the remote one gives false; anything
                                // else gives true.
                                return Maybe.just(!remoteBundle.equals(storedBundle));
                            }
                        }
                );
    }

    /**
     * Emits true after the bundle is marked installed and stored. It emits false if any of the
     * five import tasks completed without a value. It completes empty if an earlier stage
     * completed empty, and it errors if any stage fails.
     */
    public Maybe<Boolean> installAvatarOfflineBundle(final User user) {
        // The two references carry values from earlier stages to later lambdas, whose parameters
        // only see the previous stage's output. They are created on each call, so separate calls
        // do not share them.
        final AtomicReference<AvatarOfflineBundle> avatarOfflineBundleAtomicReference =
                new AtomicReference<>();
        final AtomicReference<String> unzippedPathAtomicReference = new AtomicReference<>();
        // Uses the stored-first fetch, so an already stored bundle is installed from its own
        // contentUrl without asking the server.
        return fetchAvatarOfflineBundle(user)
                .flatMap(
                        new Function<AvatarOfflineBundle, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(
                                    final AvatarOfflineBundle avatarOfflineBundle
                            ) {
                                // Kept for the final step, which needs the bundle itself while the
                                // chain goes on with asset paths.
                                avatarOfflineBundleAtomicReference.set(avatarOfflineBundle);
                                  return assetsObservable.ensureAsset(avatarOfflineBundle.contentUrl);
                            }
                        }
                )
                .flatMap(
                        new Function<String, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(final String contentUrl) {
                                // The value emitted by ensureAsset is what gets unzipped.
                                // unzipAsset emits the folder that every import task reads from.
                                return assetsObservable.unzipAsset(contentUrl);
                            }
                        }
                )
                .flatMap(
                        new Function<String, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(final String unzippedPath) {
                                // Kept because the next stage emits a Boolean, and the lambdas
                                // after it would no longer see the path.
                                unzippedPathAtomicReference.set(unzippedPath);
                                return Maybe.just(unzippedPath);
                            }
                        }
                )
                .flatMap(
                        new Function<String, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final String unzippedPath) {
                                // The unzippedPath argument is not used here. deleteInternals must
                                // emit before any import task runs. If it completes empty, the
                                // later stages are skipped and the install completes empty.
                                return dataObservable.deleteInternals();
                            }
                        }
                )
                .flatMap(
                        new Function<Boolean, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                                // Read from the reference because this stage's parameter is only
                                // the Boolean from deleteInternals.
                                final String unzippedPath = unzippedPathAtomicReference.get();
                                // Building this list calls each install method at once. Concat
                                // then subscribes to them one at a time in list order (slots,
                                // items, hidden items, bodies, body items), each after the
                                // previous one finishes. An error in one task stops the rest and
                                // fails the install.
                                final List<Maybe<Boolean>> tasks = Arrays.asList(
                                        installAvatarOfflineBundleSlots(unzippedPath),
                                        installAvatarOfflineBundleItems(unzippedPath),
                                        installAvatarOfflineBundleHiddenItems(unzippedPath),
                                        installAvatarOfflineBundleBodies(unzippedPath),
                                        installAvatarOfflineBundleBodyItems(unzippedPath)
                                );
                                return Maybe.concat(
                                        tasks
                                ).toList().toMaybe().flatMap(
                                        new Function<List<Boolean>, MaybeSource<Boolean>>() {
                                            @Override
                                            public MaybeSource<Boolean> apply(
                                                    final List<Boolean> booleans
                                            ) throws Exception {
                                                // Concat skips tasks that complete without a value,
                                                // so the list is shorter than the task count
                                                // whenever one of them emitted nothing. For example,
                                                // four values out of five give false and leave the
                                                // bundle unmarked. Only a full count of five reaches
                                                // the finalize step.
                                                if (booleans.size() == tasks.size()) {
                                                    return finalizeInstallAvatarOfflineBundle(
                                                            avatarOfflineBundleAtomicReference.get()
                                                    );
                                                } else {
                                                    return Maybe.just(false);
                                                }
                                            }
                                        }
                                );
                            }
                        }
                );
    }

    /**
     * Sets installed on the same bundle instance captured earlier, then stores it. The result is
     * true once store emits, whatever store emitted. If store completes empty, the result
     * completes empty too.
     */
    private Maybe<Boolean> finalizeInstallAvatarOfflineBundle(
            final AvatarOfflineBundle avatarOfflineBundle
    ) {
        avatarOfflineBundle.installed = true;
        return dataObservable.store(avatarOfflineBundle).flatMap(
                new Function<AvatarOfflineBundle, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final AvatarOfflineBundle avatarOfflineBundle
                    ) {
                        return Maybe.just(true);
                    }
                }
        );
    }

    /**
     * Reads slot.json from the unzipped folder through the api collaborator and stores the parsed
     * list with storeSlots. Emits true once storage emits. An empty read or store makes this task
     * complete empty, which the install counts as a missing value and reports as false.
     */
    private Maybe<Boolean> installAvatarOfflineBundleSlots(
            final String unzippedPath
    ) {
        return apiObservable.fetchAvatarOfflineBundleSlots(
                unzippedPath + "/slot.json"
        ).flatMap(
                new Function<List<AvatarOfflineBundleSlot>, MaybeSource<List<AvatarOfflineBundleSlot>>>() {
                    @Override
                    public MaybeSource<List<AvatarOfflineBundleSlot>> apply(
                            final List<AvatarOfflineBundleSlot> avatarOfflineBundleSlots
                    ) {
                        return dataObservable.storeSlots(avatarOfflineBundleSlots);
                    }
                }
        ).flatMap(
                new Function<List<AvatarOfflineBundleSlot>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final List<AvatarOfflineBundleSlot> avatarOfflineBundleSlots
                    ) {
                        return Maybe.just(true);
                    }
                }
        );
    }

    /**
     * Follows the same read, store, then true pattern for item.json, using storeItems.
     */
    private Maybe<Boolean> installAvatarOfflineBundleItems(
            final String unzippedPath
    ) {
        return apiObservable.fetchAvatarOfflineBundleItems(
                unzippedPath + "/item.json"
        ).flatMap(
                new Function<List<AvatarOfflineBundleItem>, MaybeSource<List<AvatarOfflineBundleItem>>>() {
                    @Override
                    public MaybeSource<List<AvatarOfflineBundleItem>> apply(
                            final List<AvatarOfflineBundleItem> avatarOfflineBundleItems
                    ) {
                        return dataObservable.storeItems(avatarOfflineBundleItems);
                    }
                }
        ).flatMap(
                new Function<List<AvatarOfflineBundleItem>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final List<AvatarOfflineBundleItem> avatarOfflineBundleItems
                    ) {
                        return Maybe.just(true);
                    }
                }
        );
    }

    /**
     * Reads hiddenItem.json with the same item reader and stores it through storeItems, the same
     * storage call used for regular items, after them in the install order.
     */
    private Maybe<Boolean> installAvatarOfflineBundleHiddenItems(
            final String unzippedPath
    ) {
        return apiObservable.fetchAvatarOfflineBundleItems(
                unzippedPath + "/hiddenItem.json"
        ).flatMap(
                new Function<List<AvatarOfflineBundleItem>, MaybeSource<List<AvatarOfflineBundleItem>>>() {
                    @Override
                    public MaybeSource<List<AvatarOfflineBundleItem>> apply(
                            final List<AvatarOfflineBundleItem> avatarOfflineBundleItems
                    ) {
                        return dataObservable.storeItems(avatarOfflineBundleItems);
                    }
                }
        ).flatMap(
                new Function<List<AvatarOfflineBundleItem>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final List<AvatarOfflineBundleItem> avatarOfflineBundleItems
                    ) {
                        return Maybe.just(true);
                    }
                }
        );
    }

    /**
     * Imports the bodies from representationDefinition.json through storeBodies, in the same way
     * as the tasks above. It runs fourth, after both item tasks.
     */
    private Maybe<Boolean> installAvatarOfflineBundleBodies(
            final String unzippedPath
    ) {
        return apiObservable.fetchAvatarOfflineBundleBodies(
                unzippedPath + "/representationDefinition.json"
        ).flatMap(
                new Function<List<AvatarOfflineBundleBody>, MaybeSource<List<AvatarOfflineBundleBody>>>() {
                    @Override
                    public MaybeSource<List<AvatarOfflineBundleBody>> apply(
                            final List<AvatarOfflineBundleBody> avatarOfflineBundleBodies
                    ) {
                        return dataObservable.storeBodies(avatarOfflineBundleBodies);
                    }
                }
        ).flatMap(
                new Function<List<AvatarOfflineBundleBody>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final List<AvatarOfflineBundleBody> avatarOfflineBundleBodies
                    ) {
                        return Maybe.just(true);
                    }
                }
        );
    }

    /**
     * Parses layer.json as body items and stores them with storeBodyItems. This is the last task,
     * but its result alone does not decide the outcome, because the install counts the values from
     * all five tasks.
     */
    private Maybe<Boolean> installAvatarOfflineBundleBodyItems(
            final String unzippedPath
    ) {
        return apiObservable.fetchAvatarOfflineBundleBodyItems(
                unzippedPath + "/layer.json"
        ).flatMap(
                new Function<List<AvatarOfflineBundleBodyItem>, MaybeSource<List<AvatarOfflineBundleBodyItem>>>() {
                    @Override
                    public MaybeSource<List<AvatarOfflineBundleBodyItem>> apply(
                            final List<AvatarOfflineBundleBodyItem> avatarOfflineBundleBodyItems
                    ) {
                        return dataObservable.storeBodyItems(avatarOfflineBundleBodyItems);
                    }
                }
        ).flatMap(
                new Function<List<AvatarOfflineBundleBodyItem>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final List<AvatarOfflineBundleBodyItem> avatarOfflineBundleBodyItems
                    ) {
                        return Maybe.just(true);
                    }
                }
        );
    }
}
