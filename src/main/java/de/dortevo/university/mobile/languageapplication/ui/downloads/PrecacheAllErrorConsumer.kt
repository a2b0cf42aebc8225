package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consume an aggregated error of all precaches.
 *
 * This consumer does nothing.
 */
internal object PrecacheAllErrorConsumer : Consumer<Throwable> {

    /**
     * The aggregated error is discarded, so precache failures are never reported.
     */
    @Throws(Throwable::class)
    override fun accept(it: Throwable) {
        // swallow errors
    }
}
