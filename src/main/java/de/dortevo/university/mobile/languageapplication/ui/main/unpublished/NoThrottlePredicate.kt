/*
 * Passes a string only when States.shallThrottle returns false, the exact inverse of
 * ThrottlePredicate.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import de.dortevo.university.mobile.languageapplication.ui.common.States

import io.reactivex.rxjava3.functions.Predicate

internal object NoThrottlePredicate : Predicate<String> {
    override fun test(s: String): Boolean = !States.shallThrottle(s)
}
