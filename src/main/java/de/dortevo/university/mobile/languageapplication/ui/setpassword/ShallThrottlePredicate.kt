/*
 * Lets through only the state strings for which States.shallThrottle returns true; paired with
 * NotShallThrottlePredicate, it splits one state stream in two.
 */
package de.dortevo.university.mobile.languageapplication.ui.setpassword

import de.dortevo.university.mobile.languageapplication.ui.common.States

import io.reactivex.rxjava3.functions.Predicate

internal object ShallThrottlePredicate: Predicate<String> {

    override fun test(state: String): Boolean {
        return States.shallThrottle(state)
    }
}
