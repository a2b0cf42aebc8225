/*
 * Moves to the activity's nextActivity in the way named by the emitted command string.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.startNavigation

class NavigationUiRunnable constructor(
    private val value: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        // Only "navigate" (startNavigation) and "cleanRedirect" (startCleanRedirect) act. Any
        // other string does nothing, and a null nextActivity throws NullPointerException through
        // the !! operator.
        when (value as String) {
            "navigate" ->
                teacherActivity.startNavigation(teacherActivity.nextActivity!!)
            "cleanRedirect" ->
                teacherActivity.startCleanRedirect(teacherActivity.nextActivity!!)
        }
    }

}
