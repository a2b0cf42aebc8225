/*
 * Filter that passes a URL only when States.shallThrottle rejects it, the exact inverse of
 * ThrottlePredicate.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

internal object NoThrottlePredicate : Predicate<String> {
    @Throws(java.lang.Exception::class)
    override fun test(url: String): Boolean {
        return !States.shallThrottle(url)
    }
}
