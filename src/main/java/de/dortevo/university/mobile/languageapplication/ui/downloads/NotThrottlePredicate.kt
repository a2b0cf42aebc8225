/*
 * Casts the value to String and passes it only when States.shallThrottle returns false, mirroring
 * ShallThrottlePredicate.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.ui.common.States

import io.reactivex.rxjava3.functions.Predicate

internal object NotThrottlePredicate : Predicate<Any> {
    @Throws(Throwable::class)
    override fun test(o: Any): Boolean {
        return !States.shallThrottle(o as String)
    }
}
