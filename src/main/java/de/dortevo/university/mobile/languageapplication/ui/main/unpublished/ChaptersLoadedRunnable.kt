/*
 * Stores the loaded chapter list on the activity, then labels, sizes and shows the map button
 * whose key matches each chapter's index.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.util.TypedValue
import android.view.View

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

import kotlin.ranges.coerceAtLeast

class ChaptersLoadedRunnable(
    private val item: Any,
    private val mainActivity: MainUnPublishedActivity
) : Runnable {
    override fun run() {
        // The cast does not check element types, so a list of something else fails only when a
        // chapter is read.
        val chapters = item as List<Chapter>
        mainActivity.chapters = chapters
        // A null or negative subject index counts as 0 and the chapter index as at least 1.
        // Subject 3, chapter 4 gives 34. Subject 10, chapter 2 gives 102, which takes the
        // three-digit size.
        chapters.forEach { chapter ->
            val chapterNumber = (mainActivity.subject?.index ?: 0).coerceAtLeast(0) * 10 + chapter.index.coerceAtLeast(1)
            // Buttons are keyed by the raw chapter index, and a chapter with no button is skipped.
            mainActivity.buttonsIndexed[chapter.index]?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                if (chapterNumber < 100)
                    mainActivity.resources.getDimension(R.dimen.map_text_double_digit_size)
                else
                    mainActivity.resources.getDimension(R.dimen.map_text_three_digit_size)
            )
            mainActivity.buttonsIndexed[chapter.index]?.text =
                chapterNumber.toString()
            mainActivity.buttonsIndexed[chapter.index]?.visibility = View.VISIBLE
        }

    }
}
