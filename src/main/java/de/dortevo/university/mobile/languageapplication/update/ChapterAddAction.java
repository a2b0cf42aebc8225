/*
 * Downloads a chapter as a queued action. start fetches the chapter by id, builds a downloader for
 * it, relays the downloader's notifications, and turns its progress stream into progress values or
 * a final status. A cancel before start is deferred through TO_CANCEL, while a cancel during a run
 * deletes the chapter and then reports CANCELED. notify passes codes to the downloader once one
 * exists.
 */
package de.dortevo.university.mobile.languageapplication.update;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.download.ChapterDownloader;
import de.dortevo.university.mobile.languageapplication.download.Downloader;

import io.reactivex.rxjava3.functions.Consumer;

public class ChapterAddAction extends ChapterAction {

    /**
     * Null until the fetch succeeds, and null again after dispose.
     */
    private Downloader chapterDownloader;

    public ChapterAddAction(final Chapter chapter) {
        super(chapter);
    }

    @Override
    public void notify(final int notification) {
        // Codes sent before the chapter is fetched are dropped.
        if (chapterDownloader != null) {
            chapterDownloader.notify(notification);
        }
    }

    @Override
    public void cancel() {
        // In any state other than IDLE or IN_PROGRESS, cancel does nothing.
        if (status.getValue() == STATUS_IDLE) {
            status.onNext(STATUS_TO_CANCEL);
        } else if (status.getValue() == STATUS_IN_PROGRESS) {
            // A failed delete still ends in CANCELED, so the action finishes either way once the
            // delete reports.
            subscription(
                    chapterObservable.delete(chapter)
                            .subscribe(
                                    new Consumer<Chapter>() {
                                        @Override
                                        public void accept(final Chapter chapter) throws Throwable {
                                            status.onNext(STATUS_CANCELED);
                                        }
                                    },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) throws Throwable {
                                            status.onNext(STATUS_CANCELED);
                                        }
                                    }
                            )
            );
        }
    }

    @Override
    public void start() {
        // A cancel that arrived while IDLE takes effect here, so the action ends without fetching.
        // An action that is already CANCELED stays untouched.
        if (status.getValue() == STATUS_TO_CANCEL) {
            status.onNext(STATUS_CANCELED);
        } else if (status.getValue() == STATUS_CANCELED) {
//            do nothing
        } else {
            // Any other starting status, IDLE included, begins a run.
            status.onNext(STATUS_IN_PROGRESS);

            // If the fetch fails, the action ends in ERROR. If the fetch completes without a
            // chapter, neither consumer runs and status stays IN_PROGRESS.
            subscription(
                    chapterObservable.fetch(chapter.id)
                            .subscribe(
                                    new Consumer<Chapter>() {
                                        @Override
                                        public void accept(final Chapter chapter) throws Throwable {
                                            chapterDownloader = getChapterDownloader(chapter);

                                            // Both downloader subscriptions go through
                                            // subscription, so dispose detaches them along with
                                            // the fetch.
                                            subscription(
                                                    chapterDownloader.notification.subscribe(
                                                            new Consumer<Integer>() {
                                                                @Override
                                                                public void accept(final Integer notification) throws Throwable {
                                                                    ChapterAddAction.this.notification.onNext(notification);
                                                                }
                                                            }
                                                    )
                                            );
                                            subscription(
                                                    chapterDownloader.progress.subscribe(
                                                            new Consumer<Float>() {
                                                                @Override
                                                                public void accept(final Float progress) throws Throwable {
                                                                    // Downloader's end states are markers and are
                                                                    // never forwarded as progress. STATUS_COMPLETE completes the
                                                                    // action, while STATUS_FAIL or STATUS_CANCEL turn it into an error.
                                                                    if (progress == Downloader.STATUS_COMPLETE) {
                                                                        status.onNext(STATUS_COMPLETE);
                                                                    } else if (progress == Downloader.STATUS_FAIL || progress == Downloader.STATUS_CANCEL) {
                                                                        status.onNext(STATUS_ERROR);
                                                                    } else {
                                                                        ChapterAddAction.this.progress.onNext(progress);
                                                                    }
                                                                }
                                                            }
                                                    )
                                            );

                                            // Started only after both streams are subscribed, so
                                            // values it emits on start reach both consumers.
                                            chapterDownloader.start();
                                        }
                                    },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) throws Throwable {
                                            status.onNext(STATUS_ERROR);
                                        }
                                    }
                            )
            );
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        // Dropping the downloader turns later notify calls into no-ops.
        chapterDownloader = null;
    }

    /**
     * Protected so a subclass can supply another Downloader. The default builds one from the
     * chapter's title and content units.
     */
    protected Downloader getChapterDownloader(final Chapter chapter) {
        return new ChapterDownloader(
                chapter.title, chapter.contentUnits
        );
    }

}
