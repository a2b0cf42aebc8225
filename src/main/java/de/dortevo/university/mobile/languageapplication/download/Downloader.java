/*
 * Base class for one download job: subclasses do the work in doStart and doStop and report through
 * the notify methods, which update the notification UI and publish on the progress subject.
 * progress carries percentages from 0 to 100 while downloading and negative status codes at the
 * end. The state machine decides whether start may proceed. If building the UI or the state
 * machine throws, the error is swallowed and that field stays null.
 */
package de.dortevo.university.mobile.languageapplication.download;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

public abstract class Downloader {


    /**
     * Equal to a 0 percent progress value, so listeners cannot tell the two apart.
     */
    public static final float STATUS_INITIALIZING = 0.0F;

    /**
     * The terminal statuses are negative so that no download percentage can match them.
     */
    public static final float STATUS_COMPLETE = -1.0F;

    public static final float STATUS_FAIL = -2.0F;

    public static final float STATUS_CANCEL = -3.0F;


    protected final String title;


    private boolean started;
    private boolean complete;


    public final PublishSubject<Integer> current;

    public final PublishSubject<Integer> total;

    /**
     * A PublishSubject does not replay, so a listener only sees values sent after it subscribes.
     */
    public final PublishSubject<Float> progress;

    /**
     * A BehaviorSubject replays its latest notification code to each new subscriber, and the
     * exception subject below does the same for errors.
     */
    public final BehaviorSubject<Integer> notification;

    public final BehaviorSubject<Throwable> exception;


    protected DownloaderUi ui;

    protected DownloaderStateMachine stateMachine;


    public Downloader(final String title) {
        this(title, DownloaderUi.class, DownloaderStateMachine.class);
    }

    public Downloader(final String title, final Class<? extends DownloaderUi> uiClass, final Class<? extends DownloaderStateMachine> stateMachineClass) {
        super();

        this.title = title;

        current = PublishSubject.create();
        total = PublishSubject.create();
        progress = PublishSubject.create();
        notification = BehaviorSubject.create();
        exception = BehaviorSubject.create();

        try {
            // newInstance needs a public no-argument constructor on the chosen class.
            ui = uiClass.newInstance();
            ui.initialize(title);
            ui.initializeNotifications();
        } catch (Exception ignore) {
            // does nothing
        }
        try {
            stateMachine = stateMachineClass.newInstance();
            stateMachine.initialize(this);
        } catch (Exception ignore) {
            // does nothing
        }
    }

    protected abstract void doStart();

    protected abstract void doStop();


    public boolean isComplete() {
        return this.complete;
    }

    public boolean isStarted() {
        return this.started;
    }

    public void start() {
        // The state machine is asked first, even when the downloader is already started; the
        // started flag then keeps doStart from running twice.
        if (stateMachine.approveStart()) {
            if (!this.started) {
                this.started = true;

                doStart();
            }
        }
    }

    /**
     * Clearing started lets a later start run doStart again.
     */
    public void stop() {
        if (this.started) {
            this.started = false;

            doStop();
        }
    }

    public abstract void cancel();

    /**
     * Passes a response code on to the state machine, where code 1 approves mobile data and
     * restarts the download.
     */
    public void notify(final int notification) {
        stateMachine.notify(notification);
    }


    protected void setComplete(final boolean complete) {
        this.complete = complete;
    }


    protected void notifyInitializing() {
        ui.progressInitializing();

        progress.onNext(STATUS_INITIALIZING);

        ui.notifyManager();
    }

    protected void notifyDownloading(final int current, final int total) {
        ui.progressDownloading(current, total);

        this.current.onNext(current);
        this.total.onNext(total);
        // For example, current 2 and total 8 give 2 / 8 * 100 = 25.0.
        progress.onNext((float) current / total * 100f);

        ui.notifyManager();
    }

    protected void notifyComplete() {
        ui.progressComplete();

        progress.onNext(STATUS_COMPLETE);
        setComplete(true);

        ui.notifyManager();
    }

    protected void notifyFail() {
        ui.progressFail();

        progress.onNext(STATUS_FAIL);
        setComplete(true);

        ui.notifyManager();
    }

    protected void notifyCancel() {
        ui.progressCancel();

        progress.onNext(STATUS_CANCEL);
        setComplete(true);

        ui.notifyManager();
    }


    /**
     * Package-private, so code outside this package can only observe these subjects and cannot
     * publish on them.
     */
    void notification(final int notification) {
        this.notification.onNext(notification);
    }

    void exception(final Throwable error) {
        this.exception.onNext(error);
    }


}
