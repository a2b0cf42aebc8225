/*
 * Passes a finished score log to the students list through the same onUserUpdated entry point that
 * ClientEventUiRunnable uses.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ScoreLogCompleteEvent

class ScoreLogCompleteUiRunnable(private val item: Any, private val studentGroupActivity: StudentGroupActivity) :
    Runnable {

    override fun run() {
        // The item must be a ScoreLogCompleteEvent, or the cast throws.
        studentGroupActivity.studentsListFragment.onUserUpdated(item as ScoreLogCompleteEvent)
    }
}
