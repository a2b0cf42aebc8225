package de.dortevo.university.mobile.languageapplication.ui.qrcode

import de.dortevo.university.mobile.languageapplication.ui.common.States
import io.reactivex.rxjava3.functions.Predicate

/**
 * Lets a message pass when States.shallThrottle accepts it
 */
object ShallThrottlePredicate : Predicate<String> {
    /**
     * Holds no state itself; any throttling state lives in States.
     */
    override fun test(t: String) = States.shallThrottle(t)
}
