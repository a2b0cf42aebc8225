/*
 * Passes a string state only when States.shallThrottle rejects it, so it selects the opposite set
 * to ShallThrottlePredicate.
 */
package de.dortevo.university.mobile.languageapplication.ui.signin

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

internal object NotShallThrottlePredicate : Predicate<String> {

    override fun test(value: String): Boolean {
        return !States.shallThrottle(value)
    }
}
