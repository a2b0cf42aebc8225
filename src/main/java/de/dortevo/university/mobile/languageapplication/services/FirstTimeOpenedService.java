/*
 * Runs start-up checks against stored profile values and reports through complete once they and
 * any first-launch caching have finished. check() reads the OPENED_ONCE entry; when it is missing
 * or not "true", it starts caching method content and stores "true", then makes sure a DEVICE_ID
 * entry exists. The three private flags are shared between the check chain and the caching chain,
 * and complete() emits true only when both sides allow it. Both chains live in one
 * CompositeDisposable, which is cleared once completion is emitted.
 */
package de.dortevo.university.mobile.languageapplication.services;

import de.dortevo.university.mobile.languageapplication.data.entity.ApplicationProfile;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;
import de.dortevo.university.mobile.languageapplication.observable.applicationprofile.ApplicationProfileObservable;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jalvavo.instancefactory.Fi;

public class FirstTimeOpenedService {

    private final ApplicationProfileObservable applicationProfileObservable;
    private final MethodsObservable methodsObservable;
    private final AssetsObservable assetsObservable;

    /**
     * Holds the check and caching subscriptions together so complete() can dispose whatever is
     * still held once it emits true; clear() leaves it usable for a later check().
     */
    private final CompositeDisposable compositeDisposable;

    /**
     * Set when the openedOnce/deviceId chain has ended, by success or by error.
     */
    private boolean checkComplete;
    /**
     * Set when caching has finished; it only matters while triggerFirstTimeOperations is true.
     */
    private boolean firstTimeOperationsComplete;
    /**
     * Set only on a first launch, which makes complete() also wait for
     * firstTimeOperationsComplete.
     */
    private boolean triggerFirstTimeOperations;
    /**
     * Starts as false; a BehaviorSubject replays its latest value, so a subscriber attaching after
     * completion still receives true.
     */
    public final BehaviorSubject<Boolean> complete;

    public FirstTimeOpenedService(ApplicationProfileObservable applicationProfileObservable,
                                  MethodsObservable methodsObservable,
                                  AssetsObservable assetsObservable) {
        this.applicationProfileObservable = applicationProfileObservable;
        this.methodsObservable = methodsObservable;
        this.assetsObservable = assetsObservable;

        this.compositeDisposable = new CompositeDisposable();
        this.complete = BehaviorSubject.createDefault(false);
    }

    /**
     * No-argument form that obtains each dependency with Fi.get by its type and passes it to the
     * main constructor.
     */
    public FirstTimeOpenedService() {
        this(
                Fi.get(ApplicationProfileObservable.class),
                Fi.get(MethodsObservable.class),
                Fi.get(AssetsObservable.class)
        );
    }

    /**
     * Resets all flags before starting, so a repeated call waits for the new run instead of
     * reusing earlier results; observers see false until the new run completes.
     */
    public void check() {
        checkComplete = false;
        firstTimeOperationsComplete = false;
        triggerFirstTimeOperations = false;

        complete.onNext(false);

        // deviceId() runs only after openedOnce() emits a profile; success and error both lead to
        // checkComplete(), so a storage failure still lets the check finish.
        compositeDisposable.add(
                openedOnce()
                        .flatMap(new Function<ApplicationProfile, MaybeSource<ApplicationProfile>>() {
                            @Override
                            public MaybeSource<ApplicationProfile> apply(ApplicationProfile applicationProfile) {
                                return deviceId();
                            }
                        })
                        .subscribe(new Consumer<ApplicationProfile>() {
                            @Override
                            public void accept(ApplicationProfile applicationProfile) {
                                checkComplete();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                checkComplete();
                            }
                        })
        );
    }

    /**
     * Sets the trigger flag before caching starts, so a check chain that finishes first still
     * waits for caching in complete().
     */
    protected void handleFirstTimeOperations() {
        triggerFirstTimeOperations = true;

        precacheMethods();
    }

    /**
     * A missing entry becomes an empty profile; a stored "false" or no entry at all both count as
     * a first launch. handleFirstTimeOperations() runs inside flatMap before the store, so the
     * trigger flag is already set by the time checkComplete() can run.
     */
    private Maybe<ApplicationProfile> openedOnce() {
        return applicationProfileObservable.fetchOnly("OPENED_ONCE")
                .defaultIfEmpty(ApplicationProfile.empty())
                .toMaybe()
                .flatMap(new Function<ApplicationProfile, MaybeSource<ApplicationProfile>>() {
                    @Override
                    public MaybeSource<ApplicationProfile> apply(ApplicationProfile applicationProfile) {
                        if (applicationProfile.isEmpty() || !applicationProfile.value.equals("true")) {
                            handleFirstTimeOperations();

                            return applicationProfileObservable.storeOnly("OPENED_ONCE", "true");
                        } else {
                            return Maybe.just(applicationProfile);
                        }
                    }
                });
    }

    /**
     * Keeps an existing non-empty DEVICE_ID; otherwise stores a new one made of a fixed prefix and
     * a random UUID, so a new id is created on the first check.
     */
    private Maybe<ApplicationProfile> deviceId() {
        return applicationProfileObservable.fetchOnly("DEVICE_ID")
                .defaultIfEmpty(ApplicationProfile.empty())
                .toMaybe()
                .flatMap(new Function<ApplicationProfile, MaybeSource<ApplicationProfile>>() {
                    @Override
                    public MaybeSource<ApplicationProfile> apply(ApplicationProfile applicationProfile) {
                        if (applicationProfile.isEmpty() || applicationProfile.value.isEmpty()) {
                            return applicationProfileObservable.storeOnly(
                                    "DEVICE_ID",
                                    "1.6.4.0-" + UUID.randomUUID().toString()
                            );
                        } else {
                            return Maybe.just(applicationProfile);
                        }
                    }
                });
    }

    /**
     * Called from both the success and the error path of check(), so the check side is marked done
     * either way.
     */
    private void checkComplete() {
        checkComplete = true;

        complete();
    }

    /**
     * Called from both the success and the error path of precacheMethods(), so caching never holds
     * back completion after it ends.
     */
    private void firstTimeOperationsComplete() {
        firstTimeOperationsComplete = true;

        complete();
    }

    /**
     * Emits only when the check chain has ended and caching has either finished or never started.
     * Example: on a first launch where the check ends first, checkComplete is true,
     * triggerFirstTimeOperations is true and firstTimeOperationsComplete is false, so nothing is
     * emitted until caching calls back. Clearing afterwards disposes any remaining subscriptions.
     */
    private void complete() {
        if (
                checkComplete &&
                (firstTimeOperationsComplete || !triggerFirstTimeOperations)
        ) {
            complete.onNext(true);

            compositeDisposable.clear();
        }
    }

    /**
     * Persists the content of each method that has a contentUrl, one after another through
     * Maybe.concat, and reports completion after every one has ended.
     */
    private void precacheMethods() {
        compositeDisposable.add(
                methodsObservable.fetchAll()
                        .subscribe(new Consumer<List<Method>>() {
                            @Override
                            public void accept(final List<Method> methods) {
                                List<Maybe<String>> assetMaybes = new ArrayList<>();
                                for (final Method method : methods) {
                                    if (method.contentUrl != null) {
                                        assetMaybes.add(
                                                assetsObservable.persistAsset(method.contentUrl)
                                                        .onErrorResumeNext(new Function<Throwable, MaybeSource<String>>() {
                                                            @Override
                                                            public MaybeSource<String> apply(Throwable throwable) {
                                                                return Maybe.just("");
                                                            }
                                                        })
                                        );
                                    }
                                }

                                // When no method has a contentUrl the list is empty, concat ends
                                // at once, and toList still emits an empty list, which triggers
                                // completion.
                                compositeDisposable.add(
                                        Maybe.concat(assetMaybes)
                                                .toList()
                                                .subscribe(new Consumer<List<String>>() {
                                                    @Override
                                                    public void accept(List<String> assets) {
                                                        firstTimeOperationsComplete();
                                                    }
                                                })
                                );
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // a failed fetch still counts as finished
                                firstTimeOperationsComplete();
                            }
                        })
        );
    }

}
