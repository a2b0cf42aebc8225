/*
 * Stores the refresh skill chapters and shows exactly as many refresh skill buttons as there are
 * skills, hiding the rest.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.view.View
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

class MainActivityInitializeListenersRefreshSkillsRunnable(private val payload: Any, private val mainActivity: MainActivity) : Runnable {

    override fun run() {
        // The element type is not checked by this cast; a non-List payload throws.
        mainActivity.refreshSkills = payload as List<Chapter>

        // Buttons past the list size are hidden; with 2 skills, buttons 0
        // and 1 show.
        mainActivity.refreshSkillButtons.forEachIndexed { index, button ->
            if (index < mainActivity.refreshSkills?.size ?: 0) {
                button.visibility = View.VISIBLE
            } else {
                // GONE, unlike INVISIBLE, also frees the button's layout space; a null list hides
                // every button.
                button.visibility = View.GONE
            }
        }
    }
}
