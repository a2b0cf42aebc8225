/*
 * RxJava filter predicate that passes a state string only when States.shallThrottle returns true
 * for it.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import de.dortevo.university.mobile.languageapplication.ui.common.States

import io.reactivex.rxjava3.functions.Predicate

object ChapterThrottlePredicate: Predicate<String> {
    override fun test(t: String): Boolean = States.shallThrottle(t)
}
