package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consume an error while initializing the chapter action keeper.
 * This consumer does nothing.
 */
internal object ChapterActionKeeperErrorConsumer2 : Consumer<Throwable> {
    /**
     * Errors during chapter action keeper initialization end here and are neither rethrown nor
     * logged.
     */
    @Throws(Throwable::class)
    override fun accept(it: Throwable) {
        // swallow error
    }
}
