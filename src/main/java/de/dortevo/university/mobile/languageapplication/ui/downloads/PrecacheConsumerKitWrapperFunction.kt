package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

/**
 * Replaces the consumer kit wrapper precache result with a [Maybe] of `true`.
 */
internal object PrecacheConsumerKitWrapperFunction : Function<String, MaybeSource<out Boolean>> {

    @Throws(Throwable::class)
    override fun apply(it: String): MaybeSource<out Boolean> {
        // The string is dropped. Only the fact that a value arrived turns into true.
        return Maybe.just(true)
    }
}
