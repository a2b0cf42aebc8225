/*
 * Binds unpublished subjects to the activity and sets the toolbar badge, following the same steps
 * as SubjectsRunnable but for SubjectNoFilter items.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter
import de.dortevo.university.mobile.languageapplication.ui.util.setToolbarReviewContentBadge

class UnPublishedSubjectsRunnable(
    private val item: List<SubjectNoFilter>?,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) :
    Runnable {

    override fun run() {
        // A null list skips everything, while an empty list is still bound and gives the badge a
        // null language.
        item?.let {
            levelSelectActivity.bindUnPublishedSubjects(it)
            // Only the first item's language is used.
            setToolbarReviewContentBadge(
                levelSelectActivity.ui.toolbarProgressBar,
                it.firstOrNull()?.language,
                addPaddingEnd = false
            )
        }
    }
}
