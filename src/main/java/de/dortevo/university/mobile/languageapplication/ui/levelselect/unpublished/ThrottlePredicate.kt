/*
 * Keeps only strings for which States.shallThrottle returns true; NotThrottlePredicate returns the
 * opposite result for the same input.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

internal object ThrottlePredicate :
    Predicate<String> {

    override fun test(t: String): Boolean {
        return States.shallThrottle(t)
    }
}
