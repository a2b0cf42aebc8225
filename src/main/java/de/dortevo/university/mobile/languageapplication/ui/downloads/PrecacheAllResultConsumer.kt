package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consume the aggregated result of all precaches.
 *
 * This consumer does nothing.
 *
 */
internal object PrecacheAllResultConsumer : Consumer<List<Boolean>> {

    /**
     * Only completion matters here; the list of flags is neither checked nor kept.
     */
    @Throws(Throwable::class)
    override fun accept(it: List<Boolean>) {
        // swallow result
    }
}
