/*
 * Filter that passes a URL only when States.shallThrottle says it should be throttled;
 * NoThrottlePredicate is its inverse.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

internal object ThrottlePredicate : Predicate<String> {
    @Throws(Exception::class)
    override fun test(url: String) =
        States.shallThrottle(url)
}
