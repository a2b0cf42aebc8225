/*
 * RxJava filter that passes a String only when States.shallThrottle accepts it;
 * NotShallThrottlePredicate is its exact inverse.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

object ShallThrottlePredicate : Predicate<String> {
    override fun test(t: String) = States.shallThrottle(t)
}
