/*
 * RxJava filter predicate that keeps a String only when States.shallThrottle returns true;
 * NotShallThrottlePredicate passes the complementary set.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import de.dortevo.university.mobile.languageapplication.ui.common.States

import io.reactivex.rxjava3.functions.Predicate

internal object ShallThrottlePredicate : Predicate<String> {

    override fun test(
        value: String
    ): Boolean = States.shallThrottle(value)
}
