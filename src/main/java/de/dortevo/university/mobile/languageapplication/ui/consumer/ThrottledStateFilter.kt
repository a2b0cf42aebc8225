package de.dortevo.university.mobile.languageapplication.ui.consumer

import de.dortevo.university.mobile.languageapplication.ui.common.States

import io.reactivex.rxjava3.functions.Predicate

/**
 * RxJava predicate that keeps only the state strings for which States.shallThrottle returns true,
 * leaving the rest to UnthrottledStateFilter.
 */
internal object ThrottledStateFilter : Predicate<String> {
    override fun test(state: String): Boolean {
        return States.shallThrottle(state)
    }
}
