/*
 * Updates the students list on the UI thread with a single client event.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent

class ClientEventUiRunnable(private val item: Any, private val studentGroupActivity: StudentGroupActivity) :
    Runnable {

    override fun run() {
        // The cast requires a ClientEvent; any other item throws here.
        studentGroupActivity.studentsListFragment.onUserUpdated(item as ClientEvent)
    }
}
