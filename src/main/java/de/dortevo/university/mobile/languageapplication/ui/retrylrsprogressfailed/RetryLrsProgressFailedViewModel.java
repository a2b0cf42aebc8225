/*
 * Builds a summary of stored LRS progress entries for display and lets the user retry or delete
 * entries. initialize chains Maybe lookups: first all regular entries, then failed entries
 * bucketed into the last day, one to seven days, seven days to one month, and older. Each result
 * is stored and finally published as five summary entries, with state moving from loading to ready
 * or error. The retry and delete methods set loading and end in a fresh initialize, directly after
 * a deletion or through the uploader's progress listener after a retry. All output reaches the
 * view through PublishSubjects, which do not replay earlier values.
 */
package de.dortevo.university.mobile.languageapplication.ui.retrylrsprogressfailed;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;
import de.dortevo.university.mobile.languageapplication.lrs.LrsProgressUploader;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsTransformObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

@SuppressWarnings("WeakerAccess")
public class RetryLrsProgressFailedViewModel extends BaseViewModel {

    /**
     * Receives the strings loading, ready and error from this class.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    /**
     * Each emission is a five-entry list in fixed order: all regular entries, then failures from
     * the last day, the last week, the last month and older.
     */
    public final PublishSubject<List<RetryLrsProgressFailedEntry>> summary;
    /**
     * Relays each value of the uploader's progress subject, including the two completion values
     * that trigger a reload.
     */
    public final PublishSubject<Float> lrsProgress;

    private final LrsObservable lrsObservable;
    private final LrsTransformObservable lrsTransformObservable;
    private final LrsProgressUploader lrsProgressUploader;

    /**
     * Makes initializeLrsProgressListener subscribe to the uploader only once per instance,
     * although initialize runs again after every delete and every completed upload.
     */
    private boolean lrsProgressInitialized;

    public RetryLrsProgressFailedViewModel() {
        // Obtains the three collaborators with Fi.get and delegates to the constructor that takes
        // them as arguments.
        this(
                Fi.get(LrsObservable.class),
                Fi.get(LrsTransformObservable.class),
                Fi.get(LrsProgressUploader.class)
        );
    }

    public RetryLrsProgressFailedViewModel(
            LrsObservable lrsObservable,
            LrsTransformObservable lrsTransformObservable,
            LrsProgressUploader lrsProgressUploader
    ) {
        this.lrsObservable = lrsObservable;
        this.lrsTransformObservable = lrsTransformObservable;
        this.lrsProgressUploader = lrsProgressUploader;

        // Earlier values are not replayed, so a view should subscribe before calling initialize to
        // be sure of seeing loading and the summary.
        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.summary = PublishSubject.create();
        this.lrsProgress = PublishSubject.create();
    }

    public void initialize() {
        state.onNext("loading");

        // The listener is set up before fetching, so a retry started later finds it in place;
        // retryRegular depends on it to leave the loading state.
        initializeLrsProgressListener();

        // The chain's stages are anonymous classes that can capture only effectively final locals,
        // so each stage stores its result in one of these holders for the final consumer to read.
        final AtomicReference<List<LrsProgress>> atomicLrsProgress = new AtomicReference<>();
        final AtomicReference<List<LrsProgressFailed>> atomicLrsProgressFailedToday = new AtomicReference<>();
        final AtomicReference<List<LrsProgressFailed>> atomicLrsProgressFailedLastWeek = new AtomicReference<>();
        final AtomicReference<List<LrsProgressFailed>> atomicLrsProgressFailedLastMonth = new AtomicReference<>();
        final AtomicReference<List<LrsProgressFailed>> atomicLrsProgressFailedOlder = new AtomicReference<>();

        // Each flatMap runs only after the previous lookup emits a value; if any lookup completes
        // empty, the later stages and both consumers are skipped and state stays at loading.
        subscription(lrsObservable.fetchAll()
                        .flatMap(new Function<List<LrsProgress>, MaybeSource<List<LrsProgressFailed>>>() {
                            @Override
                            public MaybeSource<List<LrsProgressFailed>> apply(
                                    final List<LrsProgress> lrsProgresses
                            ) {
                                atomicLrsProgress.set(lrsProgresses);

                                // Each stage takes a fresh Calendar, so every bound is relative to
                                // the moment that stage runs, and neighbouring buckets use
                                // slightly different values of now.
                                Calendar calendar = Calendar.getInstance();

                                calendar.add(Calendar.DATE, -1);

                                return lrsObservable.fetchAllFailedAfter(calendar.getTime());
                            }
                        })
                        .flatMap(new Function<List<LrsProgressFailed>, MaybeSource<List<LrsProgressFailed>>>() {
                            @Override
                            public MaybeSource<List<LrsProgressFailed>> apply(
                                    final List<LrsProgressFailed> lrsProgressFailed
                            ) {
                                atomicLrsProgressFailedToday.set(lrsProgressFailed);

                                Calendar calendar = Calendar.getInstance();

                                calendar.add(Calendar.DATE, -1);

                                Calendar calendarRef = Calendar.getInstance();

                                calendarRef.add(Calendar.DATE, -7);

                                // The recent bound (one day back) is passed first and the older
                                // bound (seven days back) second; the month bucket below uses the
                                // same order.
                                return lrsObservable.fetchAllFailedBetween(calendar.getTime(), calendarRef.getTime());
                            }
                        })
                        .flatMap(new Function<List<LrsProgressFailed>, MaybeSource<List<LrsProgressFailed>>>() {
                            @Override
                            public MaybeSource<List<LrsProgressFailed>> apply(
                                    final List<LrsProgressFailed> lrsProgressFailed
                            ) {
                                atomicLrsProgressFailedLastWeek.set(lrsProgressFailed);

                                Calendar calendar = Calendar.getInstance();

                                calendar.add(Calendar.DATE, -7);

                                Calendar calendarRef = Calendar.getInstance();

                                // Going back one calendar month from a point seven days back makes
                                // this bucket span between 21 and 24 days, depending on the
                                // month's length.
                                calendarRef.add(Calendar.MONTH, -1);

                                return lrsObservable.fetchAllFailedBetween(calendar.getTime(), calendarRef.getTime());
                            }
                        })
                        .flatMap(new Function<List<LrsProgressFailed>, MaybeSource<List<LrsProgressFailed>>>() {
                            @Override
                            public MaybeSource<List<LrsProgressFailed>> apply(
                                    final List<LrsProgressFailed> lrsProgressFailed
                            ) {
                                atomicLrsProgressFailedLastMonth.set(lrsProgressFailed);

                                Calendar calendar = Calendar.getInstance();

                                calendar.add(Calendar.MONTH, -1);

                                // The start of the previous bucket is computed again here, so the
                                // older bucket begins where the month bucket ends.
                                return lrsObservable.fetchAllFailedBefore(calendar.getTime());
                            }
                        })
                        .flatMap(new Function<List<LrsProgressFailed>, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(
                                    final List<LrsProgressFailed> lrsProgressFailed
                            ) {
                                atomicLrsProgressFailedOlder.set(lrsProgressFailed);

                                // The Boolean only signals that all five lists are stored; its
                                // value is never read.
                                return Maybe.just(true);
                            }
                        })
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(final Boolean aBoolean) {
                                // Entries are added in the same order as the buckets were fetched;
                                // only the regular entry uses the constructor without a type.
                                summary.onNext(
                                        new ArrayList<RetryLrsProgressFailedEntry>() {
                                            {
                                                add(new RetryLrsProgressFailedEntry(atomicLrsProgress.get()));
                                                add(new RetryLrsProgressFailedEntry(RetryLrsProgressFailedEntry.TYPE_FAILED_TODAY, atomicLrsProgressFailedToday.get()));
                                                add(new RetryLrsProgressFailedEntry(RetryLrsProgressFailedEntry.TYPE_FAILED_LAST_WEEK, atomicLrsProgressFailedLastWeek.get()));
                                                add(new RetryLrsProgressFailedEntry(RetryLrsProgressFailedEntry.TYPE_FAILED_LAST_MONTH, atomicLrsProgressFailedLastMonth.get()));
                                                add(new RetryLrsProgressFailedEntry(RetryLrsProgressFailedEntry.TYPE_FAILED_OLDER, atomicLrsProgressFailedOlder.get()));
                                            }
                                        }
                                );

                                // ready is emitted after summary, so a view reacting to ready
                                // already has the list.
                                state.onNext("ready");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                                // Every stage of the chain reports this one loading-error message,
                                // so the message does not tell which lookup failed.
                                messages.top.error.onNext(
                                        new ParameterizedMessage(R.string.retry_lrs_progress_failed_error_loading)
                                );

                                state.onNext("error");
                            }
                        })
        );
    }

    /**
     * Only sets loading and hands the list to the uploader. State changes again when the progress
     * listener sees a completion value and reruns initialize, which requires initialize to have
     * run once before.
     */
    public void retryRegular(final List<LrsProgress> lrsProgresses) {
        state.onNext("loading");

        lrsProgressUploader.retry(lrsProgresses);
    }

    public void retryFailed(List<LrsProgressFailed> lrsProgressesFailed) {
        state.onNext("loading");

        // Failed entries are first converted to regular ones and then pass through retryRegular; a
        // conversion error reports the same loading-error message.
        subscription(lrsTransformObservable.toRegular(lrsProgressesFailed)
                        .subscribe(
                                new Consumer<List<LrsProgress>>() {
                                    @Override
                                    public void accept(final List<LrsProgress> lrsProgresses) {
                                        retryRegular(lrsProgresses);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        messages.top.error.onNext(
                                                new ParameterizedMessage(R.string.retry_lrs_progress_failed_error_loading)
                                        );

                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    public void deleteRegular(final List<LrsProgress> lrsProgresses) {
        state.onNext("loading");

        // On success the whole summary is reloaded through initialize rather than updated in
        // place; that reload emits loading again before ready.
        subscription(lrsObservable.deleteRegular(lrsProgresses)
                        .subscribe(
                                new Consumer<List<LrsProgress>>() {
                                    @Override
                                    public void accept(final List<LrsProgress> lrsProgresses) {
                                        initialize();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        messages.top.error.onNext(
                                                new ParameterizedMessage(R.string.retry_lrs_progress_failed_error_loading)
                                        );

                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    public void deleteFailed(List<LrsProgressFailed> lrsProgressesFailed) {
        state.onNext("loading");

        // Does the same for failed entries as deleteRegular does for regular ones, ending with a
        // full reload through initialize.
        subscription(lrsObservable.deleteFailed(lrsProgressesFailed)
                        .subscribe(
                                new Consumer<List<LrsProgressFailed>>() {
                                    @Override
                                    public void accept(final List<LrsProgressFailed> lrsProgressesFailed) {
                                        initialize();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        messages.top.error.onNext(
                                                new ParameterizedMessage(R.string.retry_lrs_progress_failed_error_loading)
                                        );

                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    private void initializeLrsProgressListener() {
        // Without this flag every reload would add another subscription, and each completion value
        // would then start several initialize runs at once.
        if (!lrsProgressInitialized) {
            lrsProgressInitialized = true;

            subscription(lrsProgressUploader.progress
                    .subscribe(
                            new Consumer<Float>() {
                                @Override
                                public void accept(final Float aFloat) {
                                    // The value is forwarded before the completion check, so the
                                    // view sees the final progress before the reload sets loading.
                                    lrsProgress.onNext(aFloat);

                                    // Float.compare gives an exact match against the two
                                    // completion constants; both lead to the same reload.
                                    if (Float.compare(aFloat, LrsProgressUploader.STATUS_COMPLETE) == 0) {
                                        initialize();
                                    } else if (Float.compare(aFloat, LrsProgressUploader.STATUS_COMPLETE_WITH_ERRORS) == 0) {
                                        initialize();
                                    }
                                }
                            },
                            new Consumer<Throwable>() {
                                // Errors are ignored. After an error this subscription has ended,
                                // and since the flag stays set, it is not made again for this
                                // instance.
                                @Override
                                public void accept(final Throwable throwable) {
                                    // nothing to do here
                                }
                            }
                    )
            );
        }
    }
}
