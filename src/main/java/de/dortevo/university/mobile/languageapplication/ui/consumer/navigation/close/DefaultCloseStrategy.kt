/*
 * Stateless fallback strategy shared as a single object. Closing always just finishes, whatever
 * units or method flag are passed, and completion and score updates are discarded.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.close

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.NavigationResult

object DefaultCloseStrategy : ConsumerKitCloseStrategy {

    override fun getCloseRedirectResult(
        currentContentUnit: ContentUnit?,
        nextContentUnit: ContentUnit?,
        isSameMethod: Boolean
    ): NavigationResult =
        NavigationResult.JustFinish

    override fun setCompleted(completed: Boolean) { }

    override fun setScore(score: Double) { }
}
