/*
 * Passes the states for which States.shallThrottle returns true, and DoNotThrottlePredicate passes
 * the complement.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

object ShallThrottlePredicate: Predicate<String> {
    override fun test(state: String): Boolean {
        return States.shallThrottle(state)
    }
}
