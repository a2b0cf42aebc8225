/*
 * Runs chapter update checks for several subjects one after another through a single shared
 * ChapterUpdateChecker. check(long) queues a subject id and starts it at once if nothing is
 * running; busy marks a running check. A terminal result from the chapter checker triggers next(),
 * which frees the checker and starts the next queued id. Results are relayed on status as
 * SubjectUpdateDifference values tagged with the current subject id, and complete emits false when
 * a check starts and true when proceed finds the queue empty.
 */
package de.dortevo.university.mobile.languageapplication.update;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Arrays;
import java.util.LinkedList;

import org.jalvavo.instancefactory.Inject;

public class SubjectUpdateChecker {
    @Inject
    private final ChapterUpdateChecker chapterUpdateChecker;

    public final PublishSubject<SubjectUpdateDifference> status;
    public final PublishSubject<Boolean> complete;

    private boolean initialized;

    private final CompositeDisposable compositeDisposable;

    /**
     * Holds the subject ids still waiting; the running one has already been removed, so it can be
     * queued again.
     */
    private final LinkedList<Long> queue;

    /**
     * Stays true from the start of a check until its result arrives or dispose clears it, which
     * keeps proceed from starting a second check.
     */
    private boolean busy;

    public SubjectUpdateChecker() {
        chapterUpdateChecker = null;

        status = PublishSubject.create();
        complete = PublishSubject.create();
        compositeDisposable = new CompositeDisposable();
        queue = new LinkedList<>();
    }


    /**
     * Restarts processing after dispose(long) has freed the checker, since dispose itself starts
     * nothing.
     */
    public void resume() {
        proceed();
    }

    /**
     * An id already waiting is ignored. If a check is already running, the newly queued id is
     * reported at once with STATUS_IDLE.
     */
    public void check(final long subjectId) {
        if (!queue.contains(subjectId)) {
            queue.addLast(subjectId);

            if (!proceed()) {
                status.onNext(
                        new SubjectUpdateDifference(
                                subjectId,
                                ChapterUpdateStatus.STATUS_IDLE,
                                null
                        )
                );
            }
        }
    }


    public void dispose() {
        dispose(0);
    }

    /**
     * An id of 0 disposes unconditionally; any other id stops only the running check with that id,
     * and queued ids stay in place.
     */
    public void dispose(final long subjectId) {
        if ((subjectId == 0) || (chapterUpdateChecker.getSubjectId() == subjectId)) {
            chapterUpdateChecker.dispose();
            busy = false;
        }
    }

    /**
     * Emptying the queue first means nothing is left waiting once the running check is stopped.
     */
    public void cleanup() {
        queue.clear();
        dispose();
    }

    /**
     * Subscribes to the chapter checker at most once, on the first started check, so each result
     * is relayed only once.
     */
    private void initializeListeners() {
        if (!initialized) {
            initialized = true;
            subscription(
                    chapterUpdateChecker.status.subscribe(
                            _status -> {
                                long subjectId = chapterUpdateChecker.getSubjectId();

                                // UPDATES_AVAILABLE is skipped here because the differences
                                // subscription publishes it together with its payload.
                                if (_status != ChapterUpdateStatus.STATUS_UPDATES_AVAILABLE) {
                                    status.onNext(
                                            new SubjectUpdateDifference(
                                                    subjectId,
                                                    _status,
                                                    null
                                            )
                                    );
                                }

                                // UPDATES_AVAILABLE is left out because the differences handler
                                // calls next() itself.
                                if (Arrays.asList(
                                        ChapterUpdateStatus.STATUS_ERROR,
                                        ChapterUpdateStatus.STATUS_UPDATES_NOT_AVAILABLE
                                ).contains(_status)) {
                                    next();
                                }
                            }
                    )
            );
            subscription(
                    chapterUpdateChecker.differences.subscribe(
                            chaptersUpdateDifference -> {
                                long subjectId = chapterUpdateChecker.getSubjectId();

                                status.onNext(
                                        new SubjectUpdateDifference(
                                                subjectId,
                                                ChapterUpdateStatus.STATUS_UPDATES_AVAILABLE,
                                                chaptersUpdateDifference
                                        )
                                );

                                next();
                            }
                    )
            );
        }
    }

    private void next() {
        busy = false;
        // Also resets the checker's subject id to 0 before the next queued id is set.
        chapterUpdateChecker.dispose();

        proceed();
    }

    /**
     * Returns true only when it started a check; it returns false when busy or when the queue was
     * empty.
     */
    private boolean proceed() {
        if (!busy) {
            if (!queue.isEmpty()) {
                // busy and the listeners are set before the check starts, because PublishSubject
                // results emitted during the call would otherwise be missed, and busy blocks
                // re-entry.
                busy = true;

                initializeListeners();

                chapterUpdateChecker.check(queue.removeFirst());
                complete.onNext(false);

                return true;
            } else {
                complete.onNext(true);
            }
        }

        return false;
    }


    private void subscription(final Disposable disposable) {
        compositeDisposable.add(disposable);
    }
}
