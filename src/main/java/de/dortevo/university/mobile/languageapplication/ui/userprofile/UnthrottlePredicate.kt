/*
 * Rx filter that complements ThrottlePredicate, passing only the addresses for which
 * States.shallThrottle is false.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

internal object UnthrottlePredicate : Predicate<String> {
    override fun test(address: String) =
        !States.shallThrottle(address)
}
