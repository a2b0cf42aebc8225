/*
 * Lets through only the state strings for which States.shallThrottle returns false, the exact
 * complement of ShallThrottlePredicate.
 */
package de.dortevo.university.mobile.languageapplication.ui.setpassword

import de.dortevo.university.mobile.languageapplication.ui.common.States

import io.reactivex.rxjava3.functions.Predicate

internal object NotShallThrottlePredicate: Predicate<String> {

    override fun test(state: String): Boolean {
        return !States.shallThrottle(state)
    }
}
