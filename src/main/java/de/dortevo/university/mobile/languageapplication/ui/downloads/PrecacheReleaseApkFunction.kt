package de.dortevo.university.mobile.languageapplication.ui.downloads

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

/**
 * Replaces the release APK precache result with a [Maybe] of `true`.
 */
internal object PrecacheReleaseApkFunction : Function<String, MaybeSource<out Boolean>> {

    @Throws(Throwable::class)
    override fun apply(it: String): MaybeSource<out Boolean> {
        // The string result is ignored. Reaching this point is what produces true.
        return Maybe.just(true)
    }

}
