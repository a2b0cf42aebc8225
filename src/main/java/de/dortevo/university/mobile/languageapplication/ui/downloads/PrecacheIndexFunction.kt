/*
 * Reduces a finished subject index precache, a list of lists, to the Boolean success value shared
 * by the other precache functions here.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.index.SubjectIndex

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

/**
 * Replaces the index precache result with a [Maybe] of `true`.
 */
internal object PrecacheIndexFunction : Function<List<List<SubjectIndex>>, MaybeSource<out Boolean>> {

    @Throws(Throwable::class)
    override fun apply(it: List<List<SubjectIndex>>): MaybeSource<out Boolean> {
        // Emits true however many indexes arrived, even none.
        return Maybe.just(true)
    }
}
