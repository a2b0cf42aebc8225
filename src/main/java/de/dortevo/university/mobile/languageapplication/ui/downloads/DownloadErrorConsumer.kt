package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consume the error while downloading a chapter.
 * This consumer does nothing.
 */
internal object DownloadErrorConsumer : Consumer<Throwable> {
    /**
     * A failed chapter download is dropped without notifying anything.
     */
    @Throws(Throwable::class)
    override fun accept(it: Throwable) {
        // swallow error
    }
}
