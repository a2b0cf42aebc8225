package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.view.View
import android.widget.FrameLayout
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

/**
 * Skill refreshes handler
 */
class MainUnPublishedSkillsRunnable(
        private val it: Any,
        private val activity: MainUnPublishedActivity
) : Runnable {
    override fun run() {
        // Unchecked cast: only List is checked at runtime, so a wrong element type fails later.
        val content = it as List<Chapter>
        activity.refreshSkills = content
        // Shows the first content.size buttons; for example 2 skills and 4 buttons shows indexes 0
        // and 1, others hidden.
        activity.refreshSkillButtons.forEachIndexed { index: Int, _: FrameLayout ->
            if (index < content.size) {
                activity.refreshSkillButtons[index].visibility = View.VISIBLE
            } else {
                activity.refreshSkillButtons[index].visibility = View.GONE
            }
        }
    }
}
