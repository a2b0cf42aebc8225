/*
 * Chooses the navigation after a lesson unit is closed, using the completion flag set beforehand,
 * whether a next unit exists and whether the learning method stayed the same. A completed lesson
 * returns to the chapter when the unit is last in currentMethodContentUnits or has no successor.
 * Otherwise it just finishes, or after a method change opens the unit group for the current
 * method. An incomplete lesson finishes unless the method changed. Both redirect builders pass
 * their data under fixed string keys.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.close

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.ui.chapter.ChapterActivity
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.NavigationResult
import de.dortevo.university.mobile.languageapplication.ui.content.ContentUnitsGroupActivity
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import java.io.Serializable

class LessonCloseStrategy(
    val titleRes: Int,
    val currentMethodContentUnits: List<ContentUnit>
) : ConsumerKitCloseStrategy {

    private var isComplete: Boolean = false
    private var score: Double = 0.0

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
    ): NavigationResult {
        // Without a current unit there is no chapter id or method to build a redirect from, so the
        // screen just finishes.
        if (currentContentUnit == null) return NavigationResult.JustFinish

        return if (isComplete) {
            completedLessonResult(currentContentUnit, nextContentUnit != null, isSameMethod)
        } else {
            incompleteLessonResult(currentContentUnit, isSameMethod)
        }
    }

    private fun completedLessonResult(
        contentUnit: ContentUnit,
        hasNext: Boolean,
        isSameMethod: Boolean
    ): NavigationResult {
        return when {
            isSameMethod && hasNext -> {
                // Matched by id against the last element of the method list, so the list's order
                // decides which unit counts as last.
                val isLastUnitForMethod = currentMethodContentUnits.lastOrNull()?.id == contentUnit.id
                if (isLastUnitForMethod) {
                    returnToChapter(contentUnit.chapterId)
                } else {
                    NavigationResult.JustFinish
                }
            }
            !isSameMethod && hasNext -> {
                val isLastUnitForMethod = currentMethodContentUnits.lastOrNull()?.id == contentUnit.id
                if (isLastUnitForMethod) {
                    returnToChapter(contentUnit.chapterId)
                } else {
                    // Example: method changed, list [A, B, C], B completed with a successor: this
                    // opens the unit group for B's method, while completing C would go back to the
                    // chapter.
                    changedLearningMethodRedirect(contentUnit)
                }
            }
            else -> {
                // Reached whenever there is no next unit, whatever the method flag says.
                returnToChapter(contentUnit.chapterId)
            }
        }
    }

    private fun incompleteLessonResult(
        contentUnit: ContentUnit,
        isSameMethod: Boolean
    ): NavigationResult {
        return if (isSameMethod) {
            NavigationResult.JustFinish
        } else {
            changedLearningMethodRedirect(contentUnit)
        }
    }

    private fun returnToChapter(chapterId: Long) = NavigationResult.CleanRedirect(
        ChapterActivity::class.java,
        hashMapOf(Pair("chapterId", chapterId))
    )

    private fun changedLearningMethodRedirect(contentUnit: ContentUnit): NavigationResult {
        return NavigationResult.CleanRedirect(
            ContentUnitsGroupActivity::class.java, hashMapOf(
                Pair(
                    "contentUnits",
                    currentMethodContentUnits as Serializable
                ),
                Pair("method", contentUnit.method),
                Pair(
                    "title",
                    ParameterizedMessage(
                        titleRes,
                        contentUnit.method.lowercase()
                    )
                )
            )
        )
    }
}
