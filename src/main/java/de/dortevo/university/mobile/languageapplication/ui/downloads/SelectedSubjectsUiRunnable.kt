package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.Subject

/**
 * Runnable responsible of updating the UI for the selected subjects
 *
 * @param downloadsActivity the download activity
 */
class SelectedSubjectsUiRunnable(
    private val value: Any?,
    private val downloadsActivity: DownloadsActivity
) : Runnable {

    override fun run() {
        // Unchecked cast: only List is checked at run time, so wrong element types fail later,
        // when used.
        val selectedSubjects: List<Subject> = value as List<Subject>

        downloadsActivity.selectedSubjects = selectedSubjects
        downloadsActivity.downloadsListAdapter.setSelectedSubjects(selectedSubjects)
        // Rebuilds the options menu so it reflects the new selection.
        downloadsActivity.invalidateOptionsMenu()
    }
}
