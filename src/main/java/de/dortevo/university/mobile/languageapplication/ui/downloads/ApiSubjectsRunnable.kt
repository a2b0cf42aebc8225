/*
 * Runs on the UI thread, storing the emitted subject list on the activity and passing the same
 * list to its list adapter.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.Subject

class ApiSubjectsRunnable(
    private val value: Any,
    private val downloadsActivity: DownloadsActivity
) : Runnable {
    override fun run() {
        val apiSubjects = value as List<Subject>
        downloadsActivity.apiSubjects = apiSubjects
        downloadsActivity.downloadsListAdapter.setApiSubjects(apiSubjects)
    }
}
