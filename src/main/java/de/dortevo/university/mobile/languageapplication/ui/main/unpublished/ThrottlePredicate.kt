/*
 * Passes a string exactly when States.shallThrottle returns true, and NoThrottlePredicate passes
 * the rest.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import de.dortevo.university.mobile.languageapplication.ui.common.States

import io.reactivex.rxjava3.functions.Predicate

internal object ThrottlePredicate : Predicate<String> {
    override fun test(s: String) = States.shallThrottle(s)
}
