package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consume an error while initializing the chapter action keeper.
 * This consumer does nothing.
 */
internal object ChapterActionKeeperErrorConsumer4 : Consumer<Throwable> {
    /**
     * This is handled like the other keeper error consumer: the error is ignored and not rethrown.
     */
    @Throws(Throwable::class)
    override fun accept(it: Throwable) {
        // swallow error
    }
}
