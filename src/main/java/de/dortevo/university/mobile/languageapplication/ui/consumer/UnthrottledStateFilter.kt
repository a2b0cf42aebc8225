package de.dortevo.university.mobile.languageapplication.ui.consumer

import de.dortevo.university.mobile.languageapplication.ui.common.States

import io.reactivex.rxjava3.functions.Predicate

/**
 * Negates States.shallThrottle, so together with ThrottledStateFilter it splits a stream of state
 * strings into two disjoint parts.
 */
internal object UnthrottledStateFilter : Predicate<String> {
    override fun test(state: String): Boolean {
        return !States.shallThrottle(state)
    }
}
