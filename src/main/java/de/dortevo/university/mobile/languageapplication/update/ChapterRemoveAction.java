/*
 * Deletes a chapter as a queued action, with the same deferred cancel as the other actions and no
 * notifications.
 */
package de.dortevo.university.mobile.languageapplication.update;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;

import io.reactivex.rxjava3.functions.Consumer;

public class ChapterRemoveAction extends ChapterAction {

    public ChapterRemoveAction(final Chapter chapter) {
        super(chapter);
    }

    /**
     * There is no downloader here, so codes are ignored.
     */
    @Override
    public void notify(final int notification) {

    }

    @Override
    public void cancel() {
        // A cancel before start is deferred as TO_CANCEL. During a run, status is set to CANCELED
        // at once without waiting for the delete.
        if (status.getValue() == STATUS_IDLE) {
            status.onNext(STATUS_TO_CANCEL);
        } else if (status.getValue() == STATUS_IN_PROGRESS) {
            status.onNext(STATUS_CANCELED);
        }
    }

    @Override
    public void start() {
        // A deferred cancel ends the action here without deleting anything.
        if (status.getValue() == STATUS_TO_CANCEL) {
            status.onNext(STATUS_CANCELED);
        } else if (status.getValue() == STATUS_CANCELED) {
//            do nothing
        } else {
            status.onNext(STATUS_IN_PROGRESS);

            // The deleted chapter passed to the success consumer is not used. Success sets
            // COMPLETE and failure sets ERROR, and either one ends the action for anything
            // watching its status.
            subscription(
                    chapterObservable.delete(chapter)
                            .subscribe(
                                    new Consumer<Chapter>() {
                                        @Override
                                        public void accept(final Chapter chapter) throws Throwable {
                                            status.onNext(STATUS_COMPLETE);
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

}
