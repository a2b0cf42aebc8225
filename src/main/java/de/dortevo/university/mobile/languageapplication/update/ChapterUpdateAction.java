/*
 * Refreshes a chapter as a queued action by deleting it, fetching it again by id and downloading
 * its content. The chain runs the delete, then a fetch with the id of the chapter the delete
 * emitted, then builds a downloader. The downloader's notifications are relayed, and its progress
 * stream becomes progress values or a final status. cancel and notify work as in the add action: a
 * cancel before start is deferred, and a cancel during a run deletes the chapter and then reports
 * CANCELED.
 */
package de.dortevo.university.mobile.languageapplication.update;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.download.ChapterDownloader;
import de.dortevo.university.mobile.languageapplication.download.Downloader;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

public class ChapterUpdateAction extends ChapterAction {

    /**
     * Null until the fetch succeeds and again after dispose, so notify does nothing outside that
     * span.
     */
    private Downloader chapterDownloader;

    public ChapterUpdateAction(final Chapter chapter) {
        super(chapter);
    }

    @Override
    public void notify(final int notification) {
        if (chapterDownloader != null) {
            chapterDownloader.notify(notification);
        }
    }

    @Override
    public void cancel() {
        if (status.getValue() == STATUS_IDLE) {
            // In any state other than IDLE or IN_PROGRESS, cancel does nothing.
            status.onNext(STATUS_TO_CANCEL);
        } else if (status.getValue() == STATUS_IN_PROGRESS) {
            // A failed delete still ends in CANCELED.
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
        // A deferred cancel ends the action here without deleting or fetching.
        if (status.getValue() == STATUS_TO_CANCEL) {
            status.onNext(STATUS_CANCELED);
        } else if (status.getValue() == STATUS_CANCELED) {
//            do nothing
        } else {
            status.onNext(STATUS_IN_PROGRESS);

            // The delete step runs before the fetch. If either one fails, the action ends in
            // ERROR. If either completes without a chapter, no consumer runs and status stays
            // IN_PROGRESS.
            subscription(
                    chapterObservable.delete(chapter)
                            .flatMap(new Function<Chapter, MaybeSource<Chapter>>() {
                                @Override
                                public MaybeSource<Chapter> apply(final Chapter chapter) throws Throwable {
                                    // The parameter shadows the field, so the id comes from the
                                    // chapter the delete emitted.
                                    return chapterObservable.fetch(chapter.id);
                                }
                            })
                            .subscribe(
                                    new Consumer<Chapter>() {
                                        @Override
                                        public void accept(final Chapter chapter) throws Throwable {
                                            chapterDownloader = getChapterDownloader(chapter);

                                            // Both downloader subscriptions go through
                                            // subscription, so dispose detaches them together with
                                            // the chain.
                                            subscription(
                                                    chapterDownloader.notification.subscribe(
                                                            new Consumer<Integer>() {
                                                                @Override
                                                                public void accept(final Integer notification) throws Throwable {
                                                                    ChapterUpdateAction.this.notification.onNext(notification);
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
                                                                        ChapterUpdateAction.this.progress.onNext(progress);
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
     * fetched chapter's title and content units.
     */
    protected Downloader getChapterDownloader(final Chapter chapter) {
        return new ChapterDownloader(
                chapter.title, chapter.contentUnits
        );
    }

}
