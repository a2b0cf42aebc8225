/*
 * Runs chapter actions one at a time and reports their combined state. add queues an action, and
 * start moves the head of the queue into current and subscribes to its status, progress and
 * notification. When that status turns terminal, the action moves to finished and the next queued
 * action starts on its own. When no action is left, the keeper's own status becomes COMPLETE.
 * update pulses on each change so views can read getMap again.
 */
package de.dortevo.university.mobile.languageapplication.update;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.ui.publishable.UpdateStatus;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChapterActionKeeper {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETE = 2;

    /**
     * The single running action, or null. queue holds waiting actions in FIFO order, and finished
     * keeps ended ones until reset.
     */
    private ChapterAction current;
    private final List<ChapterAction> queue;
    private final List<ChapterAction> finished;

//    Actions handling

    private final Consumer<Integer> currentStatusConsumer = new Consumer<Integer>() {
        // Reacts only to ERROR, COMPLETE and CANCELED. BehaviorSubject delivers onNext
        // synchronously, so a terminal status set inside current.start() (TO_CANCEL becoming
        // CANCELED, for example) runs this consumer before start returns. The consumer then
        // re-enters start for the next action.
        @Override
        public void accept(final Integer status) throws Throwable {
            if (status == ChapterAction.STATUS_ERROR || status == ChapterAction.STATUS_COMPLETE || status == ChapterAction.STATUS_CANCELED) {
                current.dispose();

                finished.add(current);

                current = null;

                // An empty request, whose isEmpty is true, replaces the ended action's
                // notification.
                notification.onNext(new ChapterActionNotificationRequest());

                if (!start()) {
                    ChapterActionKeeper.this.status.onNext(ChapterActionKeeper.STATUS_COMPLETE);
                }
            }
        }
    };
    /**
     * The value is ignored; each progress step only signals update.
     */
    private final Consumer<Float> currentProgressConsumer = new Consumer<Float>() {
        @Override
        public void accept(final Float progress) throws Throwable {
            update.onNext(true);
        }
    };
    private final Consumer<Integer> currentNotificationConsumer = new Consumer<Integer>() {
        @Override
        public void accept(final Integer notification) throws Throwable {
            // Wraps the code together with the running action so observers know which action sent
            // it.
            ChapterActionKeeper.this.notification.onNext(
                    new ChapterActionNotificationRequest(current, notification)
            );
        }
    };
    /**
     * A queued action keeps this subscription after it becomes current, so the current action's
     * status changes also pulse update.
     */
    private final Consumer<Integer> queuedStatusConsumer = new Consumer<Integer>() {
        @Override
        public void accept(final Integer status) throws Throwable {
            update.onNext(true);
        }
    };

    private final CompositeDisposable compositeDisposable;

//    OUTPUT

    public final PublishSubject<Boolean> update;

    public final BehaviorSubject<Integer> status;
    public final BehaviorSubject<ChapterActionNotificationRequest> notification;

    public ChapterActionKeeper() {
        current = null;
        queue = new LinkedList<>();
        finished = new LinkedList<>();

        compositeDisposable = new CompositeDisposable();

        update = PublishSubject.create();

        status = BehaviorSubject.create();
        notification = BehaviorSubject.create();

        // Seeds both BehaviorSubjects, so subscribers get IDLE and an empty notification at once.
        reset();
    }

    public void reset() {
        status.onNext(STATUS_IDLE);
        notification.onNext(new ChapterActionNotificationRequest());

        queue.clear();
        finished.clear();
        current = null;

        // Unsubscribes the keeper from every action it attached to.
        compositeDisposable.clear();
    }

    /**
     * Finished actions count too, so the keeper stays non-empty after all work ends, until reset
     * is called.
     */
    public boolean isEmpty() {
        return current == null && queue.size() == 0 && finished.size() == 0;
    }

    /**
     * Only queues the action; nothing runs until start is called. An unknown action name returns
     * null and queues nothing.
     */
    public ChapterAction add(final String action, final Chapter chapter) {
        ChapterAction chapterAction = ChapterActionFactory.get(action, chapter);

        if (chapterAction != null) {
            queue.add(chapterAction);

            attachQueued(chapterAction);

            update.onNext(true);
        }

        return chapterAction;
    }

    /**
     * Matches by chapter id, first against the running action and then against the queue, and
     * returns the first match. Finished actions are not searched.
     */
    public ChapterAction contains(final Chapter chapter) {
        if (current != null && current.chapter.id == chapter.id) {
            return current;
        }

        for(ChapterAction chapterAction : queue) {
            if (chapterAction.chapter.id == chapter.id) {
                return chapterAction;
            }
        }

        return null;
    }

//    Actions handling

    public boolean start() {
        // Returns false if an action is already running or the queue is empty. Listeners are
        // attached before current.start(), so no status emitted during start is missed. The keeper
        // status moves to IN_PROGRESS only from IDLE.
        if (current == null && queue.size() > 0) {
            current = queue.remove(0);

            attachCurrent(current);

            current.start();

            if (status.getValue() == STATUS_IDLE) {
                status.onNext(STATUS_IN_PROGRESS);
            }

            return true;
        }

        return false;
    }

    /**
     * Builds a snapshot keyed by chapter id. Entries are put for current, then the queue, then
     * finished, so a later entry for the same id overwrites an earlier one. For example, chapter 7
     * that is both finished and queued again shows its finished status.
     */
    public Map<Long, UpdateStatus> getMap() {
        Map<Long, UpdateStatus> result = new HashMap<>();

        if (current != null) {
            result.put(
                    current.chapter.id,
                    new UpdateStatus(current.status.getValue(), current.progress.getValue())
            );
        }

        for(ChapterAction chapterAction : queue) {
            result.put(
                    chapterAction.chapter.id,
                    new UpdateStatus(chapterAction.status.getValue(), chapterAction.progress.getValue())
            );
        }

        for(ChapterAction chapterAction : finished) {
            result.put(
                    chapterAction.chapter.id,
                    new UpdateStatus(chapterAction.status.getValue(), chapterAction.progress.getValue())
            );
        }

        return result;
    }

//    PRIVATE

    private void attachCurrent(final ChapterAction chapterAction) {
        compositeDisposable.add(chapterAction.status.subscribe(currentStatusConsumer));

        compositeDisposable.add(chapterAction.progress.subscribe(currentProgressConsumer));

        compositeDisposable.add(chapterAction.notification.subscribe(currentNotificationConsumer));
    }

    /**
     * Queued actions get only a status subscription. Progress and notification are followed once
     * the action becomes current.
     */
    private void attachQueued(final ChapterAction chapterAction) {
        compositeDisposable.add(chapterAction.status.subscribe(queuedStatusConsumer));
    }

}
