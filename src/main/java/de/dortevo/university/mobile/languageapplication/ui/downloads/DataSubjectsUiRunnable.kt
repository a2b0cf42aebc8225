package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.Subject

/**
 * Runnable responsible of updating the UI for subjects with data
 *
 * @param downloadsActivity the download activity
 */
class DataSubjectsUiRunnable(
    private val value: Any?,
    private val downloadsActivity: DownloadsActivity
) : Runnable {

    override fun run() {
        // Unchecked cast: a non-list value throws here, but wrong element types fail only when
        // used.
        val fetchedSubjectsWithData: List<Subject> = value as List<Subject>

        downloadsActivity.dataSubjects = fetchedSubjectsWithData

        downloadsActivity.downloadsListAdapter.setDataSubjects(fetchedSubjectsWithData)
    }
}
