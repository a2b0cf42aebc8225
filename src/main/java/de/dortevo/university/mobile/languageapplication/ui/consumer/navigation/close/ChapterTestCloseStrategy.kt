/*
 * Decides where to go when a chapter test is closed. Call setCompleted first: the result depends
 * only on the stored completion flag, which starts false. A completed test yields a redirect to
 * MainActivity with no arguments, and anything else just finishes. The content unit parameters and
 * isSameMethod are ignored.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.close

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.NavigationResult
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity

class ChapterTestCloseStrategy : ConsumerKitCloseStrategy {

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
            completedChapterTestResult()
        } else {
            incompleteChapterTestResult()
        }

    private fun completedChapterTestResult(): NavigationResult =
        NavigationResult.CleanRedirect(MainActivity::class.java)

    private fun incompleteChapterTestResult(): NavigationResult =
        NavigationResult.JustFinish
}
