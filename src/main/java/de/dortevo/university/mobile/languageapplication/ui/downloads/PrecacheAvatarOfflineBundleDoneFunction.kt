package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

/**
 * Replaces the avatar offline bundle precache result with a [Maybe] of `true`.
 */
internal object PrecacheAvatarOfflineBundleDoneFunction : Function<Boolean, MaybeSource<out Boolean>> {

    @Throws(Throwable::class)
    override fun apply(it: Boolean): MaybeSource<out Boolean> {
        // Emits true for either input, so a false from the bundle step is not passed on.
        return Maybe.just(true)
    }
}
