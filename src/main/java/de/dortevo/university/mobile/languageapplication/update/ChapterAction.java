/*
 * Base for one queued job on a chapter, which a caller drives through start, cancel and notify.
 * Its state is exposed as three BehaviorSubjects that the constructor seeds, so any subscriber
 * immediately gets the latest status, progress and notification. Subclasses register their Rx work
 * through subscription, so one dispose call cancels all of it.
 */
package de.dortevo.university.mobile.languageapplication.update;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import org.jalvavo.instancefactory.Fi;

public abstract class ChapterAction {

    /**
     * Negative codes are the cancel and error states. STATUS_TO_CANCEL marks a cancel requested
     * before the job started.
     */
    public static final int STATUS_CANCELED = -3;
    public static final int STATUS_TO_CANCEL = -2;
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETE = 2;

    public static final String ACTION_ADD = "add";
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_REMOVE = "remove";

    protected final ChapterObservable chapterObservable;

    public final Chapter chapter;

    public final BehaviorSubject<Integer> status;
    public final BehaviorSubject<Float> progress;
    public final BehaviorSubject<Integer> notification;

    protected final CompositeDisposable compositeDisposable;

    public ChapterAction(final Chapter chapter) {
        this(chapter, Fi.get(ChapterObservable.class));
    }

    public ChapterAction(final Chapter chapter, final ChapterObservable chapterObservable) {
        this.chapterObservable = chapterObservable;

        this.chapter = chapter;

        status = BehaviorSubject.create();
        progress = BehaviorSubject.create();
        notification = BehaviorSubject.create();

        compositeDisposable = new CompositeDisposable();

        // Seeding gives every subscriber a value at once: status starts at IDLE, progress at -1
        // before any real progress, and notification at 0.
        status.onNext(STATUS_IDLE);
        progress.onNext(-1f);
        notification.onNext(0);
    }

    public void dispose() {
        // clear disposes every registered subscription but keeps the container usable, so later
        // subscription calls still take effect.
        compositeDisposable.clear();
    }

    protected void subscription(final Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    public abstract void notify(final int status);

    public abstract void cancel();

    public abstract void start();

}
