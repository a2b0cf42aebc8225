/*
 * Records the latest chapter, works out which level mask belongs to it, marks that mask selected
 * and zooms to it.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.widget.FrameLayout
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

class MainActivityInitializeListenersChapterRunnable(private val payload: Any, private val mainActivity: MainActivity) : Runnable {
    override fun run() {
        mainActivity.latestChapter = payload as Chapter

        // Refresh skill masks are keyed from 101 upward, 100 when the skill is not found
        val selectedLevel =
            if (mainActivity.latestChapter?.section == "REFRESH_SKILLS") {
                // A null refreshSkills list falls back to -1, so it is treated like a skill that
                // was not found.
                val index = mainActivity.refreshSkills?.indexOfFirst { refreshSkill ->
                    refreshSkill.id == mainActivity.latestChapter?.id
                } ?: -1
                // Example: a skill at list index 2 gives key 100 + 2 + 1 = 103.
                if (index != -1) (100 + index + 1) else 100
            } else {
                // Any other section uses the chapter's own index, or 0 when chapters is null or
                // has no chapter with that id.
                mainActivity.chapters?.firstOrNull { chapter ->
                    chapter.id == mainActivity.latestChapter?.id
                }?.index ?: 0
            }

        // If the key has no mask or the entry is not a FrameLayout, this line throws.
        val mask = mainActivity.masks[selectedLevel] as FrameLayout
        mainActivity.setSelectedLevel(mask)
        mainActivity.zoomToView(mask)
    }
}
