/*
 * Binds a subject list to the activity and updates the toolbar badge from it.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.ui.util.setToolbarReviewContentBadge

class SubjectsRunnable(
    private val item: List<Subject>?,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) :
    Runnable {

    override fun run() {
        // A null list skips both steps, while an empty list is still bound.
        item?.let {
            levelSelectActivity.bindMap(it)
            // The badge uses only the first subject's language, which is null for an empty list,
            // and gets no end padding.
            setToolbarReviewContentBadge(
                levelSelectActivity.ui.toolbarProgressBar,
                it.firstOrNull()?.language,
                addPaddingEnd = false
            )
        }
    }
}
