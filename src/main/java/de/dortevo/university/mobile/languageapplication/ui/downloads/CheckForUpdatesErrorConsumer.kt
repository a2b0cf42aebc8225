package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consume the error when checking for updates.
 * This consumer does nothing.
 */
internal object CheckForUpdatesErrorConsumer : Consumer<Throwable> {

    /**
     * Passing this as the error handler keeps failures from reaching RxJava's global error hook.
     */
    @Throws(Throwable::class)
    override fun accept(it: Throwable) {
        // swallow error
    }
}
