/*
 * An RxJava filter that passes only the strings for which States.shallThrottle returns true, the
 * inverse of NotThrottlePredicate.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.ui.common.States

import io.reactivex.rxjava3.functions.Predicate

internal object ShallThrottlePredicate : Predicate<String> {
    override fun test(s: String) = States.shallThrottle(s)
}
