/*
 * Downloads, for a list of subject ids, the content unit archives and preview images of the
 * fetched chapters so they are stored as offline assets, reporting run status and per-entity
 * progress along the way. The run is a chain of stages, each started when the one before it
 * succeeds: subjects with their background images, chapter lists with icons, full chapters with
 * their content units, count and size totals, then a one-by-one walk over all units, then retry
 * passes over the failures. The walk and the retry passes share cursor fields, failure lists and
 * tracker maps, so download refuses to start unless the status is idle or terminal. Run status
 * reaches the status subject through a timed dispatcher, while copies of the total, subject and
 * chapter trackers go onto progress. A run ends complete, failed during setup, canceled, or broken
 * with records that retry can take up again.
 */
package de.dortevo.university.mobile.languageapplication.download;

import android.graphics.Bitmap;

import de.dortevo.university.mobile.languageapplication.api.tools.RequestFailedAnalyzer;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.tools.Subscribable;
import de.dortevo.university.mobile.languageapplication.tools.TimedQueueDispatcher;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Inject;

/**
 * Status moves from IDLE to INITIALIZING to DOWNLOADING and then to COMPLETE. It becomes FAILED if
 * a setup fetch errors, BROKEN if units are left unfetched after the retries, and CANCELED through
 * cancel; reset goes back to IDLE.
 */
public class MassDownloader extends Subscribable {

    /**
     * The same constants are also written into the status field of each progress tracker, not only
     * used for the run status.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_INITIALIZING = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_COMPLETE = 3;
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_CANCELED = -2;
    public static final int STATUS_BROKEN = -3;

    /**
     * States from which download may start again, together with IDLE (see canStart). STATUS_BROKEN
     * is not among them, so a broken run must go through retry, reset or cancel first.
     */
    public static final List<Integer> TERMINATION_STATUSES = Arrays.asList(STATUS_COMPLETE, STATUS_FAILED, STATUS_CANCELED);
    /**
     * Used in two ways. A tracker already in one of these states is not set to DOWNLOADING again
     * or re-dispatched, and handleBrokenState only moves the run to BROKEN when the run status is
     * in this list.
     */
    public static final List<Integer> ONGOING_STATUSES = Arrays.asList(STATUS_DOWNLOADING, STATUS_FAILED);

    /**
     * Delay and unit handed to the timed status dispatcher.
     */
    private static final long delay = 25;
    private static final TimeUnit unit = TimeUnit.MILLISECONDS;

    /**
     * Declared null here and called without checks by every fetch stage, so they must be supplied
     * through Inject before download runs.
     */
    @Inject
    private final SubjectObservable subjectObservable = null;
    @Inject
    private final ChapterObservable chapterObservable = null;
    @Inject
    private final AssetsObservable assetsObservable = null;

    /**
     * limitSingle bounds immediate repeats of one failing unit, and limitGroup bounds extra passes
     * over units that failed again. Which constructor argument sets which field is decided by
     * MassDownloaderLimits.
     */
    public final MassDownloaderLimits limits = new MassDownloaderLimits(10, 1);

    /**
     * Fed only through timedStatusDispatcher, while currentStatus is updated at once. Guards such
     * as canStart read currentStatus, never this subject.
     */
    public final PublishSubject<Integer> status = PublishSubject.create();
    /**
     * Carries copies made by dispatchProgress for the total, subject and chapter trackers alike.
     * The entity field of a copy tells which one it belongs to, and it is null for the total.
     */
    public final PublishSubject<MassDownloaderProgress> progress = PublishSubject.create();
    /**
     * Per-subject trackers keyed by subject id, built once the subjects are fetched. Their totals
     * add up over all chapters of the subject.
     */
    public final Map<Long, MassDownloaderProgress> subjectMap = new HashMap<>();
    /**
     * Per-chapter trackers keyed by chapter id. Each entry is created in initializeChapters and
     * replaced by a fresh one in initializeContentUnits when the full chapter arrives.
     */
    public final Map<Long, MassDownloaderProgress> chapterMap = new HashMap<>();

    /**
     * Kept as given to download. initializeChapters iterates this list rather than the fetched
     * subjects.
     */
    private List<Long> subjectIds;
    private final List<Subject> subjects = new ArrayList<>();
    /**
     * Ordered work list for downloadNext, with subjects in request order and chapters in fetchAll
     * order. This order is the download order, and the cursors index into it.
     */
    private final List<Chapter> chapters = new ArrayList<>();
    /**
     * Run-wide tracker with no entity, dispatched alongside the subject and chapter trackers.
     */
    private final MassDownloaderProgress totalProgress = new MassDownloaderProgress(null);
    /**
     * Cursors of downloadNext: an index into chapters and an index into that chapter's
     * contentUnits.
     */
    private int currentChapter;
    private int currentContentUnit;
    /**
     * Failed attempts of the current unit, shared by downloadNext and retryNext. It is reset to
     * zero whenever the cursor advances.
     */
    private int currentRetries;
    /**
     * Units that used up their immediate repeats in the download pass; during the retry stage it
     * is the list being walked.
     */
    private final List<MassDownloaderProgress.Record> failed = new ArrayList<>();
    /**
     * Units that failed again during a retry pass. They are moved into failed for the next group
     * pass or turned into broken records.
     */
    private final List<MassDownloaderProgress.Record> failedAgain = new ArrayList<>();
    /**
     * Units that are not retried automatically: not-found errors and units past the group limit.
     * They are kept after the run ends broken, so getBrokenRecords and retry can use them.
     */
    private final List<MassDownloaderProgress.BrokenRecord> brokenRecords = new ArrayList<>();
    /**
     * Latest run status, written synchronously by setCurrentStatus.
     */
    private int currentStatus;
    /**
     * currentRetry is the index into failed for retryNext; currentGroupRetry counts the extra
     * group passes already used.
     */
    private int currentRetry;
    private int currentGroupRetry;

    /**
     * Built over status with delay and unit; setCurrentStatus is its only caller.
     */
    private final TimedQueueDispatcher<Integer> timedStatusDispatcher = new TimedQueueDispatcher<>(status, delay, unit);

    /**
     * Starting at IDLE lets the first download pass canStart.
     */
    public MassDownloader() {
        super();

        setCurrentStatus(STATUS_IDLE);
    }

    /**
     * Returns to IDLE and drops all run data. It differs from cancel only in the status value
     * emitted; either leaves the object ready for a new download.
     */
    public void reset() {
        setCurrentStatus(STATUS_IDLE);

        cleanup();
        dispose();
    }

    /**
     * CANCELED is a termination status, so download may start again right away. cleanup also
     * empties brokenRecords, leaving nothing for retry.
     */
    public void cancel() {
        setCurrentStatus(STATUS_CANCELED);

        cleanup();
        dispose();
    }

    /**
     * Returns false and changes nothing while a run is initializing, downloading or broken.
     * Otherwise it stores the ids, starts setup and returns true; the outcome arrives through
     * status and progress.
     */
    public boolean download(final List<Long> subjectIds) {
        if (!canStart()) {
            return false;
        }

        // Stored before setup because initializeSubjects and initializeChapters both iterate this
        // field.
        this.subjectIds = subjectIds;

        handleInitializingState();

        return true;
    }

    /**
     * Only a BROKEN run can be retried. Its broken records, including the not-found ones, become
     * the input of a new retry pass. In any other status it returns false and does nothing.
     */
    public boolean retry() {
        if (currentStatus == MassDownloader.STATUS_BROKEN) {
            setCurrentStatus(MassDownloader.STATUS_DOWNLOADING);

            handleRetriesStateFromBroken();

            return true;
        }

        return false;
    }

    /**
     * Returns the live list, not a copy. It is emptied by cleanup, by retry and by the next start.
     */
    public List<MassDownloaderProgress.BrokenRecord> getBrokenRecords() {
        return brokenRecords;
    }

    /**
     * Clears data and calls dispose before the first fetch, so nothing from an earlier run mixes
     * into the new trackers.
     */
    private void handleInitializingState() {
        setCurrentStatus(STATUS_INITIALIZING);

        cleanup();
        dispose();

        initializeSubjects();
    }

    /**
     * Fetches each subject in turn and prefetches its background image. A failing image fetch
     * still yields the subject, but a failing subject fetch fails the whole setup with
     * STATUS_FAILED.
     */
    private void initializeSubjects() {
        final List<Maybe<Subject>> subjectMaybes = new ArrayList<>();

        for (final long subjectId : subjectIds) {
            subjectMaybes.add(
                    subjectObservable
                            .fetch(subjectId)
                            .flatMap(new Function<Subject, MaybeSource<Subject>>() {
                                @Override
                                public MaybeSource<Subject> apply(final Subject subject) {
                                    // onErrorResumeWith turns an image error into the subject
                                    // itself, so the background image is optional for setup.
                                    return assetsObservable
                                            .fetchAsset(subject.backgroundUrl)
                                            .flatMap(new Function<Bitmap, MaybeSource<Subject>>() {
                                                @Override
                                                public MaybeSource<Subject> apply(final Bitmap bitmap) {
                                                    return Maybe.just(subject);
                                                }
                                            })
                                            .onErrorResumeWith(Maybe.just(subject));
                                }
                            })
            );
        }

        // concat keeps the subject order and finishes each fetch before starting the next. toList
        // gathers them so the maps are filled in one step before chapters are fetched.
        subscription(
                Maybe.concat(subjectMaybes)
                        .toList()
                        .toMaybe()
                        .flatMap(new Function<List<Subject>, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final List<Subject> subjects) {
                                // initializeChapters later looks these trackers up by id.
                                for (Subject subject : subjects) {
                                    subjectMap.put(subject.id, new MassDownloaderProgress(subject));
                                    MassDownloader.this.subjects.add(subject);
                                }

                                return Maybe.just(true);
                            }
                        })
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(final Boolean aBoolean) {
                                initializeChapters();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                                // Setup errors end the run at FAILED with its data cleared; FAILED
                                // is a termination status, so a new download may start.
                                setCurrentStatus(STATUS_FAILED);

                                cleanup();
                            }
                        })
        );
    }

    /**
     * For each requested subject, in order, marks its tracker INITIALIZING and fetches its chapter
     * list. Once all lists have arrived, it registers every chapter and stores each chapter's icon
     * as an asset before moving on.
     */
    private void initializeChapters() {
        final List<Maybe<List<Chapter>>> chapterMaybes = new ArrayList<>();

        for (final long subjectId : subjectIds) {
            // Starting from Maybe.just(true) defers the tracker update until concat subscribes to
            // this source. Each subject is therefore marked INITIALIZING just before its own
            // chapter fetch, not all at once while the list is built.
            chapterMaybes.add(Maybe
                    .just(true)
                    .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                        @Override
                        public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                            // Needs a tracker created by initializeSubjects for this id. A missing
                            // one makes the assignment throw inside flatMap, which RxJava delivers
                            // as an error, and setup ends at FAILED.
                            final MassDownloaderProgress subjectProgress = subjectMap.get(subjectId);

                            subjectProgress.status = STATUS_INITIALIZING;

                            dispatchProgress(subjectProgress);

                            return Maybe.just(true);
                        }
                    })
                    .flatMap(new Function<Boolean, MaybeSource<List<Chapter>>>() {
                        @Override
                        public MaybeSource<List<Chapter>> apply(final Boolean aBoolean) {
                            return chapterObservable
                                    .fetchAll(subjectId);
                        }
                    }));
        }

        subscription(
                Maybe.concat(chapterMaybes)
                        .toList()
                        .toMaybe()
                        .flatMap(new Function<List<List<Chapter>>, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final List<List<Chapter>> chaps) {
                                // Icons are stored only for chapters that have an iconUrl.
                                final List<Maybe<Chapter>> assetMaybes = new ArrayList<>();

                                // The nested loop flattens the per-subject lists into chapters, in
                                // subject order.
                                for (final List<Chapter> chapters : chaps) {
                                    for (final Chapter chapter : chapters) {
                                        // These trackers hold the list-level chapter and are
                                        // replaced once the full chapter is fetched.
                                        chapterMap.put(chapter.id, new MassDownloaderProgress(chapter));
                                        MassDownloader.this.chapters.add(chapter);

                                        if (chapter.iconUrl != null) {
                                            // Every icon outcome (stored, empty or error) maps to
                                            // the chapter, so icons never stop setup.
                                            assetMaybes.add(assetsObservable
                                                    .persistAsset(chapter.iconUrl)
                                                    .flatMap(new Function<String, MaybeSource<Chapter>>() {
                                                        @Override
                                                        public MaybeSource<Chapter> apply(final String s) {
                                                            return Maybe.just(chapter);
                                                        }
                                                    })
                                                    .defaultIfEmpty(chapter)
                                                    .toMaybe()
                                                    .onErrorResumeWith(Maybe.just(chapter)));
                                        }
                                    }
                                }

                                // concat stores the icons one after another; the collected list is
                                // unused and only signals that all are done. With no icons, concat
                                // over an empty list completes at once and toList yields an empty
                                // list, so the stage still continues.
                                return Maybe.concat(assetMaybes)
                                        .toList()
                                        .toMaybe()
                                        .flatMap(new Function<List<Chapter>, MaybeSource<Boolean>>() {
                                            @Override
                                            public MaybeSource<Boolean> apply(final List<Chapter> chapters) {
                                                return Maybe.just(true);
                                            }
                                        });
                            }
                        })
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(final Boolean aBoolean) {
                                initializeContentUnits();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                                setCurrentStatus(STATUS_FAILED);

                                cleanup();
                            }
                        })
        );
    }

    /**
     * Refetches each chapter by id, in chapters order, so its units are known. It then swaps each
     * fetched chapter into the place of the list entry with the same id.
     */
    private void initializeContentUnits() {
        final List<Maybe<Chapter>> chapterMaybes = new ArrayList<>();

        // The swap happens only in the later flatMap, so this list is not changed while the
        // sources are built.
        for (final Chapter chapter : chapters) {
            // Deferred as in initializeChapters, so each chapter turns INITIALIZING just before
            // its own fetch.
            chapterMaybes.add(Maybe
                    .just(true)
                    .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                        @Override
                        public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                            final MassDownloaderProgress chapterProgress = chapterMap.get(chapter.id);

                            chapterProgress.status = STATUS_INITIALIZING;

                            dispatchProgress(chapterProgress);

                            return Maybe.just(true);
                        }
                    })
                    .flatMap(new Function<Boolean, MaybeSource<Chapter>>() {
                        @Override
                        public MaybeSource<Chapter> apply(final Boolean aBoolean) {
                            return chapterObservable
                                    .fetch(chapter.id);
                        }
                    }));
        }

        subscription(
                Maybe.concat(chapterMaybes)
                        .toList()
                        .toMaybe()
                        .flatMap(new Function<List<Chapter>, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final List<Chapter> chaps) {
                                // Fetched chapters replace the earlier entries in place, which
                                // keeps the download order.
                                for (Chapter chapter : chaps) {
                                    // A chapter fetched from the API without embedded units has
                                    // no unit list.
                                    if (chapter.contentUnits == null) {
                                        chapter.contentUnits = new ArrayList<>();
                                    }
                                    // c ends as the index of the matching entry, or equals
                                    // chapters.size() when none matches, so the chapter is
                                    // appended. Example: with chapters [A, B, C], a fetched B
                                    // gives c = 1, the old B is removed and the new one inserted
                                    // at 1. The break right after remove stops the iterator before
                                    // its next step, which would otherwise throw
                                    // ConcurrentModificationException.
                                    int c = 0;
                                    for (Chapter chap : chapters) {
                                        if (chap.id == chapter.id) {
                                            chapters.remove(chap);

                                            break;
                                        }

                                        c += 1;
                                    }

                                    // The new tracker drops the INITIALIZING status set above; its
                                    // totals are filled by initializeProgressItems.
                                    chapterMap.put(chapter.id, new MassDownloaderProgress(chapter));
                                    chapters.add(c, chapter);
                                }

                                return Maybe.just(true);
                            }
                        })
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(final Boolean aBoolean) {
                                // Totals need every chapter's units, so they are computed only
                                // after all chapters are fetched.
                                initializeProgressItems();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                                setCurrentStatus(STATUS_FAILED);

                                cleanup();
                            }
                        })
        );
    }

    /**
     * Sums item counts and zipped sizes at three levels, then starts downloading. Example: a
     * chapter with three units of sizes 100, 200 and 300 adds 3 items and 600 to the total and to
     * its subject, whose sums grow over all its chapters. The chapter tracker gets totalItems set
     * to 3 (assigned, not added) and its size summed.
     */
    private void initializeProgressItems() {
        for (final Chapter chapter : chapters) {
            totalProgress.totalItems += chapter.contentUnits.size();
            for (ContentUnit contentUnit : chapter.contentUnits) {
                totalProgress.totalSize = totalProgress.totalSize + contentUnit.zippedContentUrlSize;
            }

            // A chapter whose subject has no tracker is counted only in the total and in its own
            // tracker.
            final MassDownloaderProgress subjectProgress = subjectMap.get(chapter.subjectId);
            if (subjectProgress != null) {
                subjectProgress.totalItems += chapter.contentUnits.size();
                for (ContentUnit contentUnit : chapter.contentUnits) {
                    subjectProgress.totalSize = subjectProgress.totalSize + contentUnit.zippedContentUrlSize;
                }
            }

            final MassDownloaderProgress chapterProgress = chapterMap.get(chapter.id);
            if (chapterProgress != null) {
                chapterProgress.totalItems = chapter.contentUnits.size();
                for (ContentUnit contentUnit : chapter.contentUnits) {
                    chapterProgress.totalSize = chapterProgress.totalSize + contentUnit.zippedContentUrlSize;
                }
            }
        }

        handleDownloadingState();
    }

    /**
     * Resets the cursors and the group retry counter for a fresh pass over chapters.
     */
    private void handleDownloadingState() {
        setCurrentStatus(STATUS_DOWNLOADING);

        currentChapter = 0;
        currentContentUnit = 0;
        currentGroupRetry = 0;

        downloadNext();
    }

    /**
     * Handles one unit per call and is called again from the fetch callbacks, so units download
     * strictly one after another. If the current chapter has units left, it starts that fetch and
     * returns. If it has none, it closes the chapter and moves to the next one. Once all chapters
     * are done, it hands over to the retry stage.
     */
    private void downloadNext() {
        if (currentChapter < chapters.size()) {
            final Chapter chapter = chapters.get(currentChapter);

            if (currentContentUnit < chapter.contentUnits.size()) {
                final ContentUnit contentUnit = chapter.contentUnits.get(currentContentUnit);

                final MassDownloaderProgress subjectProgress = subjectMap.get(chapter.subjectId);
                // Status is set and dispatched only on the change into DOWNLOADING; a tracker
                // already DOWNLOADING or FAILED keeps its status.
                if (subjectProgress != null && !ONGOING_STATUSES.contains(subjectProgress.status)) {
                    subjectProgress.status = STATUS_DOWNLOADING;

                    dispatchProgress(subjectProgress);
                }

                final MassDownloaderProgress chapterProgress = chapterMap.get(chapter.id);
                if (chapterProgress != null && !ONGOING_STATUSES.contains(chapterProgress.status)) {
                    chapterProgress.status = STATUS_DOWNLOADING;

                    dispatchProgress(chapterProgress);
                }

                if (!ONGOING_STATUSES.contains(totalProgress.status)) {
                    totalProgress.status = STATUS_DOWNLOADING;

                    dispatchProgress(totalProgress);
                }

                // The zip is stored only when not present yet; an existing one yields its offline
                // path. The preview image step runs after either case.
                subscription(
                        assetsObservable
                                .assetExists(contentUnit.zippedContentUrl)
                                .flatMap(new Function<Boolean, MaybeSource<String>>() {
                                    @Override
                                    public MaybeSource<String> apply(final Boolean exists) throws Exception {
                                        if (!exists) {
                                            return assetsObservable
                                                    .persistAsset(contentUnit.zippedContentUrl);
                                        }

                                        return Maybe.just(Assets.offlineAssetPath(contentUnit.zippedContentUrl));
                                    }
                                })
                                .flatMap(new Function<String, MaybeSource<String>>() {
                                    @Override
                                    public MaybeSource<String> apply(final String s) {
                                        // Preview ids that are null, zero or negative are skipped,
                                        // and the zip path passes through.
                                        if (contentUnit.previewImageId != null && contentUnit.previewImageId > 0) {
                                            return assetsObservable
                                                    .persistAsset(contentUnit.previewImageId.longValue());
                                        }

                                        return Maybe.just(s);
                                    }
                                })
                                .subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(final String s) {
                                        // Counts are updated before the cursor moves, so listeners
                                        // get this unit's progress before the next unit starts.
                                        dispatchProgresses();

                                        currentRetries = 0;
                                        currentContentUnit += 1;

                                        downloadNext();
                                    }

                                    // Adds this unit once to the subject, chapter and total, each
                                    // by one item and the unit's zipped size, and dispatches a
                                    // copy of each tracker.
                                    protected void dispatchProgresses() {
                                        if (subjectProgress != null) {
                                            subjectProgress.currentItems += 1;
                                            subjectProgress.currentSize += contentUnit.zippedContentUrlSize;

                                            subjectProgress.complete(
                                                    (Subject) subjectProgress.entity,
                                                    chapter,
                                                    contentUnit);

                                            dispatchProgress(subjectProgress);
                                        }
                                        if (chapterProgress != null) {
                                            chapterProgress.currentItems += 1;
                                            chapterProgress.currentSize += contentUnit.zippedContentUrlSize;

                                            chapterProgress.complete(
                                                    (subjectProgress != null) ? (Subject) subjectProgress.entity : null,
                                                    chapter,
                                                    contentUnit);

                                            dispatchProgress(chapterProgress);
                                        }

                                        totalProgress.currentItems += 1;
                                        totalProgress.currentSize += contentUnit.zippedContentUrlSize;

                                        totalProgress.complete(
                                                (subjectProgress != null) ? (Subject) subjectProgress.entity : null,
                                                chapter,
                                                contentUnit);

                                        dispatchProgress(totalProgress);
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        // Not-found errors are not retried: the unit goes straight
                                        // to brokenRecords with that error, and the walk moves on.
                                        if (RequestFailedAnalyzer.isNotFound(throwable)) {
                                            dispatchProgresses(throwable);

                                            currentRetries = 0;
                                            currentContentUnit += 1;

                                            downloadNext();

                                            return;
                                        }

                                        // Post-increment, so the check sees the count from before
                                        // this failure. With limitSingle = N, a unit gets N + 1
                                        // attempts in this pass before it is recorded. The repeat
                                        // calls downloadNext without moving the cursor, which
                                        // starts the same unit again.
                                        if (currentRetries++ < limits.limitSingle) {
                                            downloadNext();

                                            return;
                                        }

                                        // null marks an ordinary failure, so the unit goes to
                                        // failed for the retry stage instead of brokenRecords.
                                        dispatchProgresses(null);

                                        currentRetries = 0;
                                        currentContentUnit += 1;

                                        downloadNext();
                                    }

                                    // Records the unit in brokenRecords with its reason, or in
                                    // failed, then calls failed on each tracker and dispatches.
                                    // currentItems is not increased, so the counts stay below
                                    // totalItems for this unit.
                                    protected void dispatchProgresses(final Throwable brokenReason) {
                                        if (brokenReason != null) {
                                            brokenRecords.add(new MassDownloaderProgress.BrokenRecord(
                                                    (subjectProgress != null) ? (Subject) subjectProgress.entity : null,
                                                    chapter,
                                                    contentUnit,
                                                    brokenReason
                                            ));
                                        } else {
                                            failed.add(new MassDownloaderProgress.Record(
                                                    (subjectProgress != null) ? (Subject) subjectProgress.entity : null,
                                                    chapter,
                                                    contentUnit
                                            ));
                                        }

                                        if (subjectProgress != null) {
                                            subjectProgress.failed(
                                                    (Subject) subjectProgress.entity,
                                                    chapter,
                                                    contentUnit);

                                            dispatchProgress(subjectProgress);
                                        }
                                        if (chapterProgress != null) {
                                            chapterProgress.failed(
                                                    (subjectProgress != null) ? (Subject) subjectProgress.entity : null,
                                                    chapter,
                                                    contentUnit);

                                            dispatchProgress(chapterProgress);
                                        }

                                        totalProgress.failed(
                                                (subjectProgress != null) ? (Subject) subjectProgress.entity : null,
                                                chapter,
                                                contentUnit);


                                        dispatchProgress(totalProgress);
                                    }
                                })
                );

                return;
            }

            // Reached when the chapter has no units left. The subject becomes COMPLETE only once
            // its succeeded units reach totalItems; the chapter is set COMPLETE as soon as its
            // cursor passes the end.
            final MassDownloaderProgress subjectProgress = subjectMap.get(chapter.subjectId);
            if (subjectProgress != null && subjectProgress.currentItems == subjectProgress.totalItems) {
                subjectProgress.status = STATUS_COMPLETE;

                dispatchProgress(subjectProgress);
            }

            final MassDownloaderProgress chapterProgress = chapterMap.get(chapter.id);
            if (chapterProgress != null) {
                chapterProgress.status = STATUS_COMPLETE;

                dispatchProgress(chapterProgress);
            }

            // Moving to the next chapter resets the unit cursor; a chapter with an empty unit list
            // passes straight through here.
            currentChapter += 1;
            currentContentUnit = 0;

            downloadNext();

            return;
        }

        // All chapters walked: the retry stage takes any failures and also decides between
        // complete and broken.
        handleRetriesState();
    }

    /**
     * Entry from retry. BrokenRecord is a Record, so broken records fit into failed as the pass
     * input. Both counters restart, so the full group limit applies again.
     */
    private void handleRetriesStateFromBroken() {
        failed.clear();
        failed.addAll(brokenRecords);

        failedAgain.clear();

        brokenRecords.clear();

        currentRetry = 0;
        currentGroupRetry = 0;

        retryNext();
    }

    /**
     * After the download pass failedAgain is empty, so failed keeps the download failures. After a
     * retry pass, the units that failed again replace the list just walked.
     */
    private void handleRetriesState() {
        if (failedAgain.size() != 0) {
            failed.clear();
            failed.addAll(failedAgain);

            failedAgain.clear();
        }

        currentRetry = 0;

        retryNext();
    }

    /**
     * Runs the same per-unit pipeline as downloadNext, walking failed by currentRetry instead of
     * the chapter cursors. When the list is done, it starts another group pass, turns leftovers
     * into broken records, enters BROKEN, or completes. Example: if the download pass had no
     * failures, the first call finds failed empty, failedAgain and brokenRecords empty too, and
     * the run completes.
     */
    private void retryNext() {
        if (currentRetry < failed.size()) {
            final MassDownloaderProgress.Record record = failed.get(currentRetry);

            final Subject subject = record.level0;
            final Chapter chapter = record.level1;
            final ContentUnit contentUnit = record.level2;

            final MassDownloaderProgress subjectProgress = subjectMap.get(subject.id);
            if (subjectProgress != null && !ONGOING_STATUSES.contains(subjectProgress.status)) {
                subjectProgress.status = STATUS_DOWNLOADING;

                dispatchProgress(subjectProgress);
            }

            final MassDownloaderProgress chapterProgress = chapterMap.get(chapter.id);
            if (chapterProgress != null && !ONGOING_STATUSES.contains(chapterProgress.status)) {
                chapterProgress.status = STATUS_DOWNLOADING;

                dispatchProgress(chapterProgress);
            }

            if (!ONGOING_STATUSES.contains(totalProgress.status)) {
                totalProgress.status = STATUS_DOWNLOADING;

                dispatchProgress(totalProgress);
            }

            subscription(
                    assetsObservable
                            .assetExists(contentUnit.zippedContentUrl)
                            .flatMap(new Function<Boolean, MaybeSource<String>>() {
                                @Override
                                public MaybeSource<String> apply(final Boolean exists) throws Exception {
                                    if (!exists) {
                                        return assetsObservable
                                                .persistAsset(contentUnit.zippedContentUrl);
                                    }

                                    return Maybe.just(Assets.offlineAssetPath(contentUnit.zippedContentUrl));
                                }
                            })
                            .flatMap(new Function<String, MaybeSource<String>>() {
                                @Override
                                public MaybeSource<String> apply(final String s) {
                                    if (contentUnit.previewImageId != null && contentUnit.previewImageId > 0) {
                                        return assetsObservable
                                                .persistAsset(contentUnit.previewImageId.longValue());
                                    }

                                    return Maybe.just(s);
                                }
                            })
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(final String s) {
                                    dispatchProgresses();

                                    currentRetries = 0;
                                    currentRetry += 1;

                                    retryNext();
                                }

                                protected void dispatchProgresses() {
                                    if (subjectProgress != null) {
                                        subjectProgress.currentItems += 1;
                                        subjectProgress.currentSize += contentUnit.zippedContentUrlSize;

                                        subjectProgress.complete(subject, chapter, contentUnit);

                                        // Retries have no chapter-end step, so COMPLETE is decided
                                        // here as soon as the counts meet.
                                        if (subjectProgress.currentItems == subjectProgress.totalItems) {
                                            subjectProgress.status = STATUS_COMPLETE;
                                        }

                                        dispatchProgress(subjectProgress);
                                    }
                                    if (chapterProgress != null) {
                                        chapterProgress.currentItems += 1;
                                        chapterProgress.currentSize += contentUnit.zippedContentUrlSize;

                                        chapterProgress.complete(subject, chapter, contentUnit);

                                        if (chapterProgress.currentItems == chapterProgress.totalItems) {
                                            chapterProgress.status = STATUS_COMPLETE;
                                        }

                                        dispatchProgress(chapterProgress);
                                    }

                                    totalProgress.currentItems += 1;
                                    totalProgress.currentSize += contentUnit.zippedContentUrlSize;

                                    totalProgress.complete(subject, chapter, contentUnit);

                                    dispatchProgress(totalProgress);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) {
                                    // Not-found errors again become broken records without further
                                    // tries.
                                    if (RequestFailedAnalyzer.isNotFound(throwable)) {
                                        dispatchProgresses(throwable);

                                        currentRetries = 0;
                                        currentRetry += 1;

                                        retryNext();

                                        return;
                                    }

                                    // Same N + 1 attempts per unit as in downloadNext;
                                    // currentRetries is shared by both walks.
                                    if (currentRetries++ < limits.limitSingle) {
                                        retryNext();

                                        return;
                                    }

                                    dispatchProgresses(null);

                                    currentRetries = 0;
                                    currentRetry += 1;

                                    retryNext();
                                }

                                protected void dispatchProgresses(final Throwable brokenReason) {
                                    if (brokenReason != null) {
                                        brokenRecords.add(new MassDownloaderProgress.BrokenRecord(
                                                subject,
                                                chapter,
                                                contentUnit,
                                                brokenReason
                                        ));
                                    } else {
                                        // Ordinary failures go to failedAgain, not failed, because
                                        // failed is the list this pass walks, and adding to it
                                        // would put the unit back into the same pass.
                                        failedAgain.add(new MassDownloaderProgress.Record(
                                                subject,
                                                chapter,
                                                contentUnit
                                        ));
                                    }

                                    if (subjectProgress != null) {
                                        subjectProgress.failed(subject, chapter, contentUnit);

                                        dispatchProgress(subjectProgress);
                                    }
                                    if (chapterProgress != null) {
                                        chapterProgress.failed(subject, chapter, contentUnit);

                                        dispatchProgress(chapterProgress);
                                    }

                                    totalProgress.failed(subject, chapter, contentUnit);

                                    dispatchProgress(totalProgress);
                                }
                            })
            );

            return;
        }

        if (failedAgain.size() != 0) {
            // Post-increment again: with limitGroup = 1 the leftovers in failedAgain get one more
            // full pass, then become broken. The counter is reset when a download pass starts and
            // by a retry from the broken state, not by handleRetriesState.
            if (currentGroupRetry++ < limits.limitGroup) {
                handleRetriesState();

                return;
            }

            // Past the group limit, each leftover becomes broken, with
            // MaxNumberOfGroupRetriesExceededException as its reason.
            for (MassDownloaderProgress.Record record : failedAgain) {
                brokenRecords.add(new MassDownloaderProgress.BrokenRecord(
                        record.level0,
                        record.level1,
                        record.level2,
                        new MaxNumberOfGroupRetriesExceededException()
                ));
            }

            failedAgain.clear();

            handleBrokenState();

            return;
        }

        // Broken records alone, with nothing left to retry, also end in BROKEN, so a single
        // not-found unit keeps the run from completing.
        if (brokenRecords.size() != 0) {
            handleBrokenState();

            return;
        }

        // Reached only when every unit was downloaded in the first pass or recovered in a retry
        // pass.
        handleCompleteState();
    }

    /**
     * Status changes only while DOWNLOADING or FAILED; after cancel set CANCELED, for example, the
     * call leaves the status as it is. No cleanup happens here, so brokenRecords stay for
     * getBrokenRecords and retry.
     */
    private void handleBrokenState() {
        if (canBreak()) {
            setCurrentStatus(STATUS_BROKEN);
        }
    }

    /**
     * cleanup clears the trackers and lists; copies already emitted on progress are separate
     * objects and keep their values.
     */
    private void handleCompleteState() {
        setCurrentStatus(STATUS_COMPLETE);

        cleanup();
    }

    /**
     * currentStatus changes at once, so canStart, canBreak and retry read the new value right
     * away.
     */
    private void setCurrentStatus(final int status) {
        currentStatus = status;

        timedStatusDispatcher.add(status);
    }

    /**
     * Copies status, errors, counts and sizes into a new object through an initializer block. A
     * value already sent on progress therefore keeps the numbers of its moment while the tracker
     * keeps changing; the entity is the same reference.
     */
    private void dispatchProgress(final MassDownloaderProgress massDownloaderProgress) {
        progress.onNext(new MassDownloaderProgress(massDownloaderProgress.entity) {{
            status = massDownloaderProgress.status;
            errors.addAll(massDownloaderProgress.errors);
            totalItems = massDownloaderProgress.totalItems;
            currentItems = massDownloaderProgress.currentItems;
            totalSize = massDownloaderProgress.totalSize;
            currentSize = massDownloaderProgress.currentSize;
        }});
    }

    /**
     * True for IDLE or a termination status; INITIALIZING, DOWNLOADING and BROKEN return false.
     */
    private boolean canStart() {
        return (currentStatus == STATUS_IDLE || TERMINATION_STATUSES.contains(currentStatus));
    }

    /**
     * Uses the same list as the tracker guard, so BROKEN is entered only from DOWNLOADING or
     * FAILED.
     */
    private boolean canBreak() {
        return ONGOING_STATUSES.contains(currentStatus);
    }

    /**
     * Empties the trackers, the work lists and the failure lists, and clears totalProgress.
     * subjectIds, the cursors and the retry counters are not touched here.
     */
    private void cleanup() {
        subjectMap.clear();
        chapterMap.clear();

        subjects.clear();
        chapters.clear();

        totalProgress.clear();

        failed.clear();
        failedAgain.clear();
        brokenRecords.clear();
    }

}
