/*
 * Passes exactly the states that States.shallThrottle rejects, so it and ShallThrottlePredicate
 * split a state stream in two.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

object DoNotThrottlePredicate: Predicate<String> {
    override fun test(state: String): Boolean {
        return !States.shallThrottle(state)
    }
}
