/*
 * Turns the keyboards precache output into the same Boolean success value that the other precache
 * functions in this package emit.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

/**
 * Replaces the keyboards precache result with a [Maybe] of `true`.
 */
internal object PrecacheKeyboardsFunction : Function<List<Keyboard>, MaybeSource<out Boolean>> {

    @Throws(Throwable::class)
    override fun apply(it: List<Keyboard>): MaybeSource<out Boolean> {
        // Any keyboard list, empty or not, yields true.
        return Maybe.just(true)
    }
}
