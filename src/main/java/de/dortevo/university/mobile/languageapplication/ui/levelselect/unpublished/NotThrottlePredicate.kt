/*
 * Keeps only strings for which States.shallThrottle returns false, the opposite result to
 * ThrottlePredicate for the same input.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

internal object NotThrottlePredicate :
    Predicate<String> {

    override fun test(t: String): Boolean {
        return !States.shallThrottle(t)
    }
}
