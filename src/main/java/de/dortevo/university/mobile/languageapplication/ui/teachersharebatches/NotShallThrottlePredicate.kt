/*
 * RxJava filter that passes a String only when States.shallThrottle rejects it; the exact inverse
 * of ShallThrottlePredicate.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

object NotShallThrottlePredicate : Predicate<String> {
    override fun test(t: String) = !States.shallThrottle(t)
}
