package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consume the error of deleting all chapters in a subject.
 * This consumer does nothing.
 */
internal object DeleteAllChaptersInSubjectErrorConsumer : Consumer<Throwable> {
    /**
     * A failed delete of all chapters ends here, with no further callback.
     */
    @Throws(Throwable::class)
    override fun accept(it: Throwable) {
        // swallow error
    }
}
