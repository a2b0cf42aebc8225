/*
 * Runs a one-time startup routine that checks and updates keyed entries in an application-profile
 * store, then signals when it has finished. check() runs four steps in a fixed order: marking that
 * the app has been opened, making sure a device id exists, doing first-time asset and avatar
 * precaching when needed, and storing newly found release notes. Each step reads one keyed profile
 * entry and either keeps it or writes a new value. The next step ignores that value, so the steps
 * only set the order of the work. When the chain succeeds or fails, complete() pushes true to the
 * public complete subject and drops the subscription held in compositeDisposable.
 */
package de.dortevo.university.mobile.languageapplication.services;

import de.dortevo.university.mobile.languageapplication.data.entity.ApplicationProfile;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;
import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.observable.applicationprofile.ApplicationProfileObservable;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable;
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable;
import de.dortevo.university.mobile.languageapplication.observable.releasenotes.ReleaseNotesObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.release.Notes;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jalvavo.instancefactory.Fi;

public class ApplicationProfileService {

    private final UserObservable userObservable;
    private final ApplicationProfileObservable applicationProfileObservable;
    private final MethodsObservable methodsObservable;
    private final AssetsObservable assetsObservable;

    private final AvatarOfflineBundleObservable avatarOfflineBundleObservable;

    private final TemporaryDataKeeperManager temporaryDataKeeperManager;
    private final ReleaseNotesObservable releaseNotesObservable;
    private final SpotClient spotClient;

    private final Notes notes;

    /**
     * Holds the single subscription made by check(); complete() clears it once the chain ends.
     */
    private final CompositeDisposable compositeDisposable;
    /**
     * Starts as false and receives true once check() finishes, by success or by error; being a
     * BehaviorSubject, it hands its latest value to each new subscriber at once.
     */
    public final BehaviorSubject<Boolean> complete;

    /**
     * Resolves each dependency through Fi.get by its class and passes them all to the full
     * constructor.
     */
    public ApplicationProfileService() {
        this(Fi.<UserObservable>get(UserObservable.class),
                Fi.<ApplicationProfileObservable>get(ApplicationProfileObservable.class),
                Fi.<MethodsObservable>get(MethodsObservable.class),
                Fi.<AssetsObservable>get(AssetsObservable.class),
                Fi.<AvatarOfflineBundleObservable>get(AvatarOfflineBundleObservable.class),
                Fi.<TemporaryDataKeeperManager>get(TemporaryDataKeeperManager.class),
                Fi.<ReleaseNotesObservable>get(ReleaseNotesObservable.class),
                Fi.<Notes>get(Notes.class),
                Fi.<SpotClient>get(SpotClient.class));
    }

    /**
     * Takes every collaborator as an argument, creates the empty disposable container and sets
     * complete to false.
     */
    public ApplicationProfileService(final UserObservable userObservable,
                                     final ApplicationProfileObservable applicationProfileObservable,
                                     final MethodsObservable methodsObservable,
                                     final AssetsObservable assetsObservable,
                                     final AvatarOfflineBundleObservable avatarOfflineBundleObservable,
                                     final TemporaryDataKeeperManager temporaryDataKeeperManager,
                                     final ReleaseNotesObservable releaseNotesObservable,
                                     final Notes notes,
                                     final SpotClient spotClient) {
        this.userObservable = userObservable;
        this.applicationProfileObservable = applicationProfileObservable;
        this.methodsObservable = methodsObservable;
        this.assetsObservable = assetsObservable;
        this.avatarOfflineBundleObservable = avatarOfflineBundleObservable;
        this.temporaryDataKeeperManager = temporaryDataKeeperManager;
        this.releaseNotesObservable = releaseNotesObservable;
        this.spotClient = spotClient;

        this.notes = notes;

        compositeDisposable = new CompositeDisposable();
        complete = BehaviorSubject.createDefault(false);
    }

    /**
     * Subscribes the four steps in order; each step starts only after the previous one emits a
     * value. If a step errors, the later steps are skipped and the error consumer still calls
     * complete(), so complete turns true in both outcomes.
     */
    public void check() {
        compositeDisposable.add(
                openedOnce()
                        .flatMap(new Function<ApplicationProfile, MaybeSource<ApplicationProfile>>() {
                            @Override
                            public MaybeSource<ApplicationProfile> apply(final ApplicationProfile applicationProfile) {
                                return deviceId();
                            }
                        })
                        .flatMap(new Function<ApplicationProfile, MaybeSource<ApplicationProfile>>() {
                            @Override
                            public MaybeSource<ApplicationProfile> apply(final ApplicationProfile applicationProfile) {
                                return firstTimeLoadCompleted();
                            }
                        })
                        .flatMap(new Function<ApplicationProfile, MaybeSource<ApplicationProfile>>() {
                            @Override
                            public MaybeSource<ApplicationProfile> apply(final ApplicationProfile appProfile) {
                                return importantReleases();
                            }
                        })
                        .subscribe(new Consumer<ApplicationProfile>() {
                                       @Override
                                       public void accept(final ApplicationProfile applicationProfile) {
                                           complete();
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        complete();
                                    }
                                })
        );
    }

    /**
     * Reads OPENED_ONCE; a missing entry becomes ApplicationProfile.empty(), so the check below
     * still has a value to test. Anything other than the exact string "true" is overwritten with
     * "true"; otherwise the stored entry is passed on unchanged.
     */
    private Maybe<ApplicationProfile> openedOnce() {
        return applicationProfileObservable
                .fetchOnly("OPENED_ONCE")
                .defaultIfEmpty(ApplicationProfile.empty())
                .toMaybe()
                .flatMap(new Function<ApplicationProfile, MaybeSource<ApplicationProfile>>() {
                    @Override
                    public MaybeSource<ApplicationProfile> apply(final ApplicationProfile applicationProfile) {
                        // isEmpty() is tested first, so value is compared only when an entry
                        // exists; the comparison is case-sensitive, so "TRUE" would be rewritten.
                        if (applicationProfile.isEmpty() || !applicationProfile.value.equals("true")) {
                            return applicationProfileObservable
                                    .storeOnly("OPENED_ONCE", "true");
                        } else {
                            return Maybe.just(applicationProfile);
                        }
                    }
                });
    }

    /**
     * Makes sure DEVICE_ID holds a non-empty value. An existing value is kept, so an id is
     * generated at most once while the store keeps it. A missing or empty value is replaced with a
     * newly generated id.
     */
    private Maybe<ApplicationProfile> deviceId() {
        return applicationProfileObservable
                .fetchOnly("DEVICE_ID")
                .defaultIfEmpty(ApplicationProfile.empty())
                .toMaybe()
                .flatMap(new Function<ApplicationProfile, MaybeSource<ApplicationProfile>>() {
                    @Override
                    public MaybeSource<ApplicationProfile> apply(final ApplicationProfile applicationProfile) {
                        if (applicationProfile.isEmpty() || applicationProfile.value.isEmpty()) {
                            // device id is the app version followed by a random UUID
                            return applicationProfileObservable
                                    .storeOnly("DEVICE_ID", "1.36.19.0-" + UUID.randomUUID().toString());
                        } else {
                            return Maybe.just(applicationProfile);
                        }
                    }
                });
    }

    /**
     * Decides whether first-time precaching must run. It is skipped when the spot client reports a
     * connection or when FIRST_TIME_LOAD_COMPLETED is already "true". Otherwise
     * handleFirstTimeOperations runs and its outcome is stored as "true" or "false". A stored
     * "false" fails the skip test, so precaching is tried again on the next check().
     */
    private Maybe<ApplicationProfile> firstTimeLoadCompleted() {
        return applicationProfileObservable
                .fetchOnly("FIRST_TIME_LOAD_COMPLETED")
                .defaultIfEmpty(ApplicationProfile.empty())
                .toMaybe()
                .flatMap(new Function<ApplicationProfile, MaybeSource<ApplicationProfile>>() {
                    @Override
                    public MaybeSource<ApplicationProfile> apply(final ApplicationProfile applicationProfile) {
                        if (spotClient.isConnected() || (!applicationProfile.isEmpty() && applicationProfile.value.equals("true"))) {
                            return Maybe.just(applicationProfile);
                        } else {
                            return handleFirstTimeOperations()
                                    .flatMap(new Function<Boolean, MaybeSource<ApplicationProfile>>() {
                                        @Override
                                        public MaybeSource<ApplicationProfile> apply(final Boolean success) {
                                            if (success) {
                                                return applicationProfileObservable
                                                        .storeOnly("FIRST_TIME_LOAD_COMPLETED", "true");
                                            } else {
                                                return applicationProfileObservable
                                                        .storeOnly("FIRST_TIME_LOAD_COMPLETED", "false");
                                            }
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Passes the stored IMPORTANT_RELEASE value to handleImportantReleases. A returned timestamp
     * replaces the stored value, so the next run starts from it. A result of -1 means no note was
     * stored, and the existing entry is passed on unchanged.
     */
    private Maybe<ApplicationProfile> importantReleases() {
        return applicationProfileObservable
                .fetchOnly("IMPORTANT_RELEASE")
                .defaultIfEmpty(ApplicationProfile.empty())
                .toMaybe()
                .flatMap(new Function<ApplicationProfile, MaybeSource<ApplicationProfile>>() {
                    @Override
                    public MaybeSource<ApplicationProfile> apply(final ApplicationProfile applicationProfile) {
                        return handleImportantReleases(applicationProfile.value)
                                .flatMap(new Function<Long, MaybeSource<ApplicationProfile>>() {
                                    @Override
                                    public MaybeSource<ApplicationProfile> apply(final Long timestamp) {
                                        if (timestamp != -1) {
                                            return applicationProfileObservable
                                                    .storeOnly("IMPORTANT_RELEASE", Long.toString(timestamp));
                                        } else {
                                            return Maybe.just(applicationProfile);
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Emits true before clearing, so observers are notified even though clearing disposes the very
     * subscription whose consumer is running.
     */
    private void complete() {
        complete.onNext(true);
        compositeDisposable.clear();
    }

    /**
     * Turns the stored text into a Date, or null when nothing is stored, and asks notes for notes
     * grouped by date. Each note is then stored through releaseNotesObservable, one after another
     * through concat. For example, a stored "5000" becomes a Date 5000 ms after the epoch. A
     * non-numeric value makes parseLong throw; inside the flatMap this becomes an error that ends
     * check() through its error consumer.
     */
    private Maybe<Long> handleImportantReleases(final String latestDate) {
        final Date date = (latestDate != null && !latestDate.isEmpty()) ? new Date(Long.parseLong(latestDate)) : null;
        final Map<Date, List<ReleaseNote>> map = notes.fetch(date);
        final List<Maybe<ReleaseNote>> maybes = new ArrayList<>();

        for (Map.Entry<Date, List<ReleaseNote>> entry : map.entrySet()) {
            for (ReleaseNote releaseNote : entry.getValue()) {
                maybes.add(releaseNotesObservable.store(releaseNote));
            }
        }

        return Maybe.concat(maybes)
                .toList()
                .toMaybe()
                .flatMap(new Function<List<ReleaseNote>, MaybeSource<Long>>() {
                    @Override
                    public MaybeSource<Long> apply(final List<ReleaseNote> releaseNotes) {
                        // Only notes whose store emitted a value are counted. If at least one was
                        // stored, the result is the current time in milliseconds; an empty map or
                        // no emitted store gives an empty list and therefore -1.
                        return Maybe.just(releaseNotes.size() > 0 ? new Date().getTime() : -1L);
                    }
                });
    }

    /**
     * Runs method precaching, then the avatar bundle install, and reports true only if neither
     * emitted false. A source that completes without a value adds nothing to the list, so it does
     * not make the result false; if both are empty, the list is empty and the result is true.
     */
    private Maybe<Boolean> handleFirstTimeOperations() {
        return Maybe
                .concat(
                        precacheMethods(),
                        precacheAvatarOfflineBundle()
                )
                .toList()
                .toMaybe()
                .flatMap(new Function<List<Boolean>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final List<Boolean> booleans) {
                        if (!booleans.contains(false)) {
                            return Maybe.just(true);
                        } else {
                            return Maybe.just(false);
                        }
                    }
                });
    }

    /**
     * Fetches all methods and persists each non-null contentUrl and assetId through
     * assetsObservable, one after another. A failed persist is mapped to the empty string as a
     * failure marker instead of ending the chain.
     */
    private Maybe<Boolean> precacheMethods() {
        return methodsObservable
                .fetchAll()
                .flatMap(new Function<List<Method>, MaybeSource<List<String>>>() {
                    @Override
                    public MaybeSource<List<String>> apply(final List<Method> methods) {
                        final List<Maybe<String>> maybes = new ArrayList<>();


                        for (Method method : methods) {
                            if (method.contentUrl != null) {
                                maybes.add(assetsObservable.persistAsset(method.contentUrl).onErrorResumeNext(new Function<Throwable, MaybeSource<String>>() {
                                    @Override
                                    public MaybeSource<String> apply(final Throwable throwable) {
                                        return Maybe.just("");
                                    }
                                }));
                            }
                            // longValue() unboxes assetId and selects the numeric overload of
                            // persistAsset; a method with both fields set adds two entries.
                            if (method.assetId != null) {
                                maybes.add(assetsObservable.persistAsset(method.assetId.longValue()).onErrorResumeNext(new Function<Throwable, MaybeSource<String>>() {
                                    @Override
                                    public MaybeSource<String> apply(final Throwable throwable) {
                                        return Maybe.just("");
                                    }
                                }));
                            }
                        }

                        return Maybe
                                .concat(maybes)
                                .toList()
                                .toMaybe();
                    }
                })
                .flatMap(new Function<List<String>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final List<String> paths) {
                        // True needs at least one persisted path and no failure marker. Example:
                        // three assets with one failed persist give ["a", "", "b"] and so false.
                        // Methods with neither contentUrl nor assetId give an empty list, which is
                        // also false.
                        if (paths.size() > 0 && !paths.contains("")) {
                            return Maybe.just(true);
                        } else {
                            return Maybe.just(false);
                        }
                    }
                });
    }

    /**
     * Installs the offline avatar bundle for the active user. The keeper flag is set whenever the
     * install emits, whether it emits true or false. Any error, from fetching the user or from
     * installing, becomes false. With no active user the Maybe completes empty and the flag is not
     * touched.
     */
    private Maybe<Boolean> precacheAvatarOfflineBundle() {
        return userObservable
                .fetchActive()
                .flatMap(new Function<User, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final User user) {
                        return avatarOfflineBundleObservable.installAvatarOfflineBundle(user);
                    }
                })
                .doOnSuccess(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean success) {
                        temporaryDataKeeperManager.setHasFetchedAvatarOfflineBundle(true);
                    }
                })
                .onErrorResumeWith(Maybe.just(false));
    }
}
