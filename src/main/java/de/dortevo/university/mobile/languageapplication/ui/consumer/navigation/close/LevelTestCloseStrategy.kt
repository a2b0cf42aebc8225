/*
 * Decides the outcome of closing a level test from the completion flag and score. Both must be set
 * before getCloseRedirectResult and default to false and 0.0. Only a completed test with a
 * positive score finishes with showDiploma set to true. The unit parameters are ignored.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.close

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.NavigationResult

class LevelTestCloseStrategy : ConsumerKitCloseStrategy {

    private var isComplete = false
    private var score = 0.0

    override fun setCompleted(completed: Boolean) {
        this.isComplete = completed
    }

    override fun setScore(score: Double) {
        this.score = score
    }

    override fun getCloseRedirectResult(
        currentContentUnit: ContentUnit?,
        nextContentUnit: ContentUnit?,
        isSameMethod: Boolean
    ): NavigationResult =
        if (isComplete) {
            completedLevelTestResult()
        } else {
            incompleteLevelTestResult()
        }

    private fun completedLevelTestResult(): NavigationResult =
        if (score > 0) {
            NavigationResult.FinishWithResult(hashMapOf(Pair("showDiploma", true)))
        } else {
            incompleteLevelTestResult()
        }

    private fun incompleteLevelTestResult(): NavigationResult =
        NavigationResult.JustFinish
}
