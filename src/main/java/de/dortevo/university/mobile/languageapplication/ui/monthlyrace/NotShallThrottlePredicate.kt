package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

// Lets through only the states that shall not be throttled
internal object NotShallThrottlePredicate : Predicate<String> {
    override fun test(state: String): Boolean {
        // Exact complement of ShallThrottlePredicate, so each state passes just one of the two.
        return !States.shallThrottle(state)
    }
}
