package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

/**
 * Replaces the downloadables precache result with a [Maybe] of `true`.
 */
internal object PrecacheDownloadablesFunction : Function<List<String>, MaybeSource<out Boolean>> {

    @Throws(Throwable::class)
    override fun apply(it: List<String>): MaybeSource<out Boolean> {
        // The strings are not inspected, and an empty list still maps to true.
        return Maybe.just(true)
    }

}
