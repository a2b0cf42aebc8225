/*
 * Continuation after a content unit: it may continue only for the last unit of a chapter, and it
 * then redirects cleanly to ChapterActivity with that chapter's id.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.completedcontinue

import de.dortevo.university.mobile.languageapplication.ui.chapter.ChapterActivity
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.NavigationResult

class ContentUnitContinueStrategy(val chapterId: Long, val isLastContentUnit: Boolean) :
    ConsumerKitContinueStrategy {

    override fun setScore(score: Double) {
        //not need
    }

    override fun getContinueRedirectResult(): NavigationResult {
        // require throws IllegalArgumentException unless this is the last content unit, so callers
        // must check canContinue first.
        require(canContinue())
        return NavigationResult.CleanRedirect(
            ChapterActivity::class.java, hashMapOf("chapterId" to chapterId)
        )
    }
    override fun canContinue(): Boolean {
        return isLastContentUnit
    }
}
