package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

// Lets through only the states that shall be throttled
internal object ShallThrottlePredicate : Predicate<String> {
    /**
     * Exact complement of NotShallThrottlePredicate, so each state passes just one of the two.
     */
    override fun test(state: String): Boolean {
        return States.shallThrottle(state)
    }
}
