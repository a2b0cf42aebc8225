/*
 * Uploads locally queued learning-record progress entries one at a time and reports progress
 * through a subject and a notification. start or retry obtains the entries, doStart resets the run
 * state, and dequeue uploads the entry at index. Once an entry has succeeded, or has been stored
 * as failed after four attempts, dequeue deletes it and calls itself for the next one. A 401
 * answer leads, per user, to one retry with the user's stored access token and then one with a
 * refreshed token, cached in userTokenMap. The started flag allows one run at a time.
 */
package de.dortevo.university.mobile.languageapplication.lrs;

import de.dortevo.university.mobile.languageapplication.api.exceptions.RequestFailedException;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsUploadResult;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsTransformObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Inject;

public class LrsProgressUploader {
    /**
     * Values pushed to progress: 0.0 at start, then index/total for each entry, which stays in [0,
     * 1) so 1.0 is never emitted. The negative codes below mark the end of a run, which keeps
     * terminal states apart from fractions.
     */
    public static final float STATUS_INITIALIZING = 0.0f;
    public static final float STATUS_COMPLETE = -1.0f;
    public static final float STATUS_COMPLETE_WITH_ERRORS = -2.0f;

    /**
     * None of the injected fields is assigned in this class; they have to be set before start or
     * retry subscribes to them.
     */
    @Inject
    private UserObservable userObservable;
    @Inject
    private UserAuthenticationObservable userAuthenticationObservable;
    @Inject
    private LrsObservable lrsObservable;
    @Inject
    private LrsTransformObservable lrsTransformObservable;
    @Inject
    private TemporaryDataKeeperManager temporaryDataKeeperManager;

    /**
     * A PublishSubject passes on only values emitted after subscription, so a listener has to
     * subscribe before start to see STATUS_INITIALIZING.
     */
    public final PublishSubject<Float> progress = PublishSubject.create();

    /**
     * State of the current run: the entries, the position of the entry being uploaded, and the
     * failed attempts for it. retries is shared across entries and reset to 0 after each success
     * or give-up.
     */
    private List<LrsProgress> list;
    private int index;
    private int retries;
    /**
     * Per userId, the token outcome of the 401 handling; stop clears it, so every run starts from
     * the token stored in each entry.
     */
    private Map<String, UserTokenValue> userTokenMap = new HashMap<>();
    /**
     * Set once any entry was moved to the failed store; it selects STATUS_COMPLETE_WITH_ERRORS and
     * the error text at the end.
     */
    private boolean errors;
    /**
     * Guards start, both retry forms and stop, so a second call while a run is active does
     * nothing.
     */
    private boolean started;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    protected LrsProgressUploaderUi ui;

    public LrsProgressUploader(final Class<? extends LrsProgressUploaderUi> uiClass) {
        try {
            // newInstance needs a public no-argument constructor on uiClass. If it or
            // initializeNotifications throws, the exception is ignored and ui keeps whatever was
            // assigned, which is null when instantiation itself failed.
            ui = uiClass.newInstance();

            ui.initializeNotifications();
        } catch (Exception e) {
            //ignore
        }
    }

    public LrsProgressUploader() {
        this(LrsProgressUploaderUi.class);
    }

    /**
     * Runs over the given list as is, without fetching from storage; the list is kept and read by
     * index during the whole run.
     */
    public void retry(final List<LrsProgress> list) {
        if (!started) {
            started = true;
            progress.onNext(STATUS_INITIALIZING);
            doStart(list);
        }
    }

    public void retry() {
        if (!started) {
            started = true;
            progress.onNext(STATUS_INITIALIZING);
            // toRegular has to emit before all stored entries are fetched; the list it emits is
            // not used itself.
            subscription(
                    lrsTransformObservable.toRegular()
                            .flatMap(new Function<List<LrsProgress>, MaybeSource<List<LrsProgress>>>() {
                                @Override
                                public MaybeSource<List<LrsProgress>> apply(List<LrsProgress> lrsProgresses) throws Throwable {
                                    return lrsObservable.fetchAll();
                                }
                            })
                            .subscribe(new Consumer<List<LrsProgress>>() {
                                @Override
                                public void accept(List<LrsProgress> list) {
                                    doStart(list);
                                }
                            }, fetchFailed("retry"))
            );
        }
    }

    public void start() {
        if (!started) {
            started = true;
            progress.onNext(STATUS_INITIALIZING);
            subscription(
                    lrsObservable.fetchAll().subscribe(new Consumer<List<LrsProgress>>() {
                        @Override
                        public void accept(List<LrsProgress> list) {
                            doStart(list);
                        }
                    }, fetchFailed("start"))
            );
        }
    }

    public void stop() {
        if (started) {
            started = false;
            doStop();
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * A failed fetch of the stored records ends the run with errors, so a later start can try again.
     */
    private Consumer<Throwable> fetchFailed(final String methodName) {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // The methodName argument, "start" or "retry", only goes into the message text.
                Rafter.E("LrsProgressUploader", methodName, "fetch failed: " + throwable);
                progress.onNext(STATUS_COMPLETE_WITH_ERRORS);
                stop();
            }
        };
    }

    private void doStart(final List<LrsProgress> list) {
        // All per-run counters are reset before the list is used, since a previous run may have
        // stopped part way with them set.
        retries = 0;
        errors = false;
        index = 0;
        this.list = list;
        // An empty list ends the run at once with STATUS_COMPLETE and never touches ui, so no
        // notification is posted.
        if (this.list.size() > 0) {
            ui.progressInitializing();
            ui.notifyManager();
            dequeue();
        } else {
            progress.onNext(STATUS_COMPLETE);
            stop();
        }
    }

    private void doStop() {
        // clear, unlike dispose, disposes the current subscriptions but leaves the container open
        // for the next run.
        compositeDisposable.clear();
        userTokenMap.clear();
    }

    private void dequeue() {
        int total = this.list.size();
        // All entries are handled: errors picks the final ui text and status, then stop resets
        // started.
        if (index >= total) {
            if (errors) {
                ui.progressCompleteWithErrors();
            } else {
                ui.progressComplete();
            }
            ui.notifyManager();
            progress.onNext(errors ? STATUS_COMPLETE_WITH_ERRORS : STATUS_COMPLETE);
            stop();
        } else {
            // Called for every upload attempt, including repeated attempts of the same entry.
            temporaryDataKeeperManager.lrsProgressUploaderTriggered();

            // Example: with 4 entries and index 1 this emits 0.25; a repeated attempt of the same
            // entry emits the same value again.
            progress.onNext(((float) index) / total);

            // index advances only after the entry has been deleted, so every nested dequeue call
            // from the retry or token paths uploads this same entry again.
            final LrsProgress lrsProgress = list.get(index);
            subscription(
                    lrsObservable.upload(prepare(lrsProgress))
                            .flatMap(new Function<LrsUploadResult, MaybeSource<LrsUploadResult>>() {
                                @Override
                                public MaybeSource<LrsUploadResult> apply(LrsUploadResult lrsUploadResult) throws Throwable {
                                    // Only a failure whose exception is a RequestFailedException
                                    // with code 401 goes to the token handling; other failures
                                    // continue straight to the retry counting.
                                    if (!lrsUploadResult.success
                                            && lrsUploadResult.exception instanceof RequestFailedException
                                            && ((RequestFailedException) lrsUploadResult.exception).getCode() == 401) {
                                        return handleRequestFailed(lrsProgress, lrsUploadResult);
                                    }
                                    return Maybe.just(lrsUploadResult);
                                }
                            })
                            .flatMap(new Function<LrsUploadResult, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(LrsUploadResult lrsUploadResult) throws Throwable {
                                    if (lrsUploadResult.success) {
                                        Rafter.I("LrsProgressUploader", "dequeue", "upload complete for url: " + lrsProgress.url + ", body: " + lrsProgress.body);
                                        retries = 0;
                                        return Maybe.just(true);
                                    } else {
                                        Rafter.E("LrsProgressUploader", "dequeue", "upload failed for url: " + lrsProgress.url + ", body: " + lrsProgress.body + ", exception: " + lrsUploadResult.exception);

                                        // The first three failures re-run dequeue for the same
                                        // entry; the fourth (retries 4 > 3) moves it to the failed
                                        // store. 401s answered by a token retry in
                                        // handleRequestFailed return empty before reaching this
                                        // count.
                                        if (++retries > 3) {
                                            Rafter.E("LrsProgressUploader", "dequeue", "upload failed for url: " + lrsProgress.url + ", will NOT try to retry again, move request to failed, take the next one...");
                                            retries = 0;
                                            errors = true;
                                            // The failed copy carries the exception text, or null
                                            // when the result has none; once it is stored, true
                                            // lets the chain go on to delete the original entry.
                                            return lrsObservable.store(LrsProgressTracking.toFailed(lrsProgress, lrsUploadResult.exception != null ? lrsUploadResult.exception.toString() : null))
                                                    .flatMap(new Function<LrsProgressFailed, MaybeSource<Boolean>>() {
                                                        @Override
                                                        public MaybeSource<Boolean> apply(LrsProgressFailed lrsProgressFailed) throws Throwable {
                                                            return Maybe.just(true);
                                                        }
                                                    });
                                        } else {
                                            Rafter.E("LrsProgressUploader", "dequeue", "upload failed for url: " + lrsProgress.url + ", will try to retry once more " + retries);
                                            // The new attempt is subscribed from inside this
                                            // chain, and Maybe.empty stops this chain before the
                                            // delete and the index increment.
                                            dequeue();
                                            return Maybe.empty();
                                        }
                                    }
                                }
                            })
                            .flatMap(new Function<Boolean, MaybeSource<LrsProgress>>() {
                                @Override
                                public MaybeSource<LrsProgress> apply(Boolean aBoolean) throws Throwable {
                                    // Reached both after a success and after the entry was stored
                                    // as failed, so the pending entry is removed in both cases.
                                    return lrsObservable.delete(lrsProgress);
                                }
                            })
                            .subscribe(new Consumer<LrsProgress>() {
                                @Override
                                public void accept(LrsProgress lrsProgress) {
                                    // Passes index after the increment, so after the first record
                                    // the notification shows 1 of total.
                                    ++index;
                                    ui.progressDownloading(index, total);
                                    ui.notifyManager();

                                    // Continuing from the subscriber rather than a loop means the
                                    // next upload starts only after this entry's delete has
                                    // finished.
                                    dequeue();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    // Any error signalled in the chain, from upload, token
                                    // handling, store or delete, lands here and ends the whole
                                    // run, leaving the remaining entries undeleted.
                                    Rafter.E("LrsProgressUploader", "dequeue", "store or delete failed for url: " + lrsProgress.url + ", exception: " + throwable);
                                    ui.progressCompleteWithErrors();
                                    ui.notifyManager();
                                    progress.onNext(STATUS_COMPLETE_WITH_ERRORS);
                                    stop();
                                }
                            })
            );
        }
    }

    /**
     * Substitutes the cached token for this user unless the user was marked invalid; without a
     * cache entry, the entry is uploaded with its own token.
     */
    private LrsProgress prepare(final LrsProgress lrsProgress) {
        LrsProgress prepared = lrsProgress;
        if (userTokenMap.containsKey(prepared.userId)) {
            UserTokenValue userTokenValue = userTokenMap.get(prepared.userId);
            if (!userTokenValue.invalid) {
                prepared = LrsProgressTracking.replaceToken(prepared, userTokenValue.token);
            }
        }
        return prepared;
    }

    /**
     * Handles a 401 per user in up to two steps. First the user's currently stored access token is
     * cached and the entry retried. On a further 401 the token is refreshed once, cached with
     * refreshed set, and the entry retried again. Otherwise the original result is returned, which
     * counts as a failed attempt. For example, three 401s in a row for one user give a
     * stored-token retry, a refreshed-token retry, then retries = 1.
     */
    private Maybe<LrsUploadResult> handleRequestFailed(final LrsProgress lrsProgress, final LrsUploadResult lrsUploadResult) {
        Maybe<LrsUploadResult> result;
        if (userTokenMap.containsKey(lrsProgress.userId)) {
            UserTokenValue userTokenValue = userTokenMap.get(lrsProgress.userId);
            if (userTokenValue.invalid) {
                result = Maybe.just(lrsUploadResult);
            } else {
                if (userTokenValue.refreshed) {
                    result = Maybe.just(lrsUploadResult);
                } else {
                    result = userObservable.fetch(lrsProgress.userId)
                            .flatMap(new Function<User, MaybeSource<User>>() {
                                @Override
                                public MaybeSource<User> apply(User user) throws Throwable {
                                    return userAuthenticationObservable.refreshToken(user);
                                }
                            })
                            .defaultIfEmpty(Users.fakeAnonymous()).toMaybe()
                            .flatMap(new Function<User, MaybeSource<LrsUploadResult>>() {
                                @Override
                                public MaybeSource<LrsUploadResult> apply(User user) throws Throwable {
                                    if (Users.isFake(user)) {
                                        // Marked both refreshed and invalid, so prepare stops
                                        // substituting and every later 401 for this user goes
                                        // straight to the retry counting.
                                        userTokenMap.put(lrsProgress.userId, new UserTokenValue(null, true, true));
                                        return Maybe.just(lrsUploadResult);
                                    } else {
                                        // With refreshed set, the next 401 for this user is not
                                        // refreshed again; the re-run of dequeue picks up the new
                                        // token in prepare.
                                        userTokenMap.put(user.userId, new UserTokenValue(user.accessToken, true, false));
                                        dequeue();
                                        return Maybe.empty();
                                    }
                                }
                            })
                            .onErrorResumeWith(Maybe.just(lrsUploadResult));
                }
            }
        } else {
            // First 401 for this user in the run: no refresh yet, just the access token currently
            // stored for the user.
            result = userObservable.fetch(lrsProgress.userId)
                    .defaultIfEmpty(Users.fakeAnonymous()).toMaybe()
                    .flatMap(new Function<User, MaybeSource<LrsUploadResult>>() {
                        @Override
                        public MaybeSource<LrsUploadResult> apply(User user) throws Throwable {
                            if (Users.isFake(user)) {
                                // No user found: marked invalid without a refresh, so further 401s
                                // for this user skip the token handling.
                                userTokenMap.put(lrsProgress.userId, new UserTokenValue(null, false, true));
                                return Maybe.just(lrsUploadResult);
                            } else {
                                userTokenMap.put(user.userId, new UserTokenValue(user.accessToken, false, false));
                                dequeue();
                                return Maybe.empty();
                            }
                        }
                    })
                    .onErrorResumeWith(Maybe.just(lrsUploadResult));
        }
        return result;
    }

    private void subscription(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    /**
     * Cached outcome of the 401 handling for one user: the token prepare substitutes, whether it
     * came from a refresh, and whether the user could not be found, which disables both
     * substitution and further handling.
     */
    private static class UserTokenValue {
        public final String token;
        public final boolean refreshed;
        public final boolean invalid;

        public UserTokenValue(String token, boolean refreshed, boolean invalid) {
            this.token = token;
            this.refreshed = refreshed;
            this.invalid = invalid;
        }
    }
}
