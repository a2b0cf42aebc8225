/*
 * Stores the loaded subject on the activity. It then gives the chapter path view a background
 * drawable built from a width dimension and a fixed color, and sets the toolbar review badge for
 * the subject's language.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.view.View

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.ui.common.chaptercomponent.ChapterPathConstants
import de.dortevo.university.mobile.languageapplication.ui.util.setToolbarReviewContentBadge

class SubjectLoadedRunnable(
    private val item: Any,
    private val mainActivity: MainUnPublishedActivity
) : Runnable {
    override fun run() {
        val subject = item as Subject
        // This must come first because the badge call reads the language back through
        // mainActivity.subject.
        mainActivity.subject = subject
        val pathDrawable = ChapterPathConstants.pathDrawable(mainActivity, R.dimen.chapter_map_path_width, "#f4f1ac")
        mainActivity.ui.chapterPathView.background = pathDrawable

        val wrapper = mainActivity.findViewById<View>(R.id.topMenuCoinWrapper)
        // No badge is set when the layout lacks the coin wrapper.
        wrapper?.let { setToolbarReviewContentBadge(it, mainActivity.subject?.language) }
    }
}
