/*
 * Rx filter that passes only the addresses for which States.shallThrottle returns true.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

internal object ThrottlePredicate : Predicate<String> {
    override fun test(address: String) =
        States.shallThrottle(address)
}
