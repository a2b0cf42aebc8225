package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consume the error if deleting a chapter failed.
 * This consumer does nothing.
 */
internal object DeleteChapterErrorConsumer : Consumer<Throwable> {
    /**
     * A failed chapter delete is dropped, and the subscriber sees nothing more.
     */
    @Throws(Throwable::class)
    override fun accept(it: Throwable) {
        // swallow error
    }
}
