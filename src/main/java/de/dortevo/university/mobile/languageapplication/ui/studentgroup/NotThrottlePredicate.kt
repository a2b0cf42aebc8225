/*
 * An RxJava filter that passes only the strings for which States.shallThrottle returns false, the
 * inverse of ShallThrottlePredicate.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.ui.common.States

import io.reactivex.rxjava3.functions.Predicate

internal object NotThrottlePredicate : Predicate<String> {
    override fun test(s: String) = !States.shallThrottle(s)
}
