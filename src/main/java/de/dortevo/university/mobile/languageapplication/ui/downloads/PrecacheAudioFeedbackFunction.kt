/*
 * Collapses a finished audio feedback precache into the plain Boolean success value that the other
 * precache functions in this package also emit.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

/**
 * Maps the precached list of [AudioFeedback] to a [Maybe] of `true`.
 */
internal object PrecacheAudioFeedbackFunction : Function<List<AudioFeedback>, MaybeSource<out Boolean>> {

    @Throws(Throwable::class)
    override fun apply(it: List<AudioFeedback>): MaybeSource<out Boolean> {
        // The list content, even an empty list, is ignored.
        return Maybe.just(true)
    }
}
