/*
 * Continuation after a level test: the stored score decides whether finishing carries a result
 * that asks to show the diploma.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.completedcontinue

import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.NavigationResult

class LevelTestContinueStrategy : ConsumerKitContinueStrategy {

    private var score: Double = 0.0
    override fun setScore(score: Double) {
        this.score = score
    }
    override fun getContinueRedirectResult(): NavigationResult {
        // A positive score such as 0.5 gives FinishWithResult with showDiploma true. A zero or
        // negative score, including the 0.0 default when setScore was never called, just finishes.
        return if (score > 0) {
            NavigationResult.FinishWithResult(hashMapOf("showDiploma" to true))
        } else {
            NavigationResult.JustFinish
        }
    }

    override fun canContinue(): Boolean {
        return true
    }
}
