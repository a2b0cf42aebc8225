/*
 * Continuation used after a chapter test: continuing is always allowed, any score is ignored, and
 * the redirect is a clean one to MainActivity.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.completedcontinue

import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.NavigationResult
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity

class ChapterTestContinueStrategy : ConsumerKitContinueStrategy {

    /**
     * The score is dropped because the redirect never depends on the result.
     */
    override fun setScore(score: Double) {
        //not need
    }

    override fun getContinueRedirectResult(): NavigationResult {
        return NavigationResult.CleanRedirect(MainActivity::class.java)
    }

    override fun canContinue(): Boolean {
        return true
    }
}
