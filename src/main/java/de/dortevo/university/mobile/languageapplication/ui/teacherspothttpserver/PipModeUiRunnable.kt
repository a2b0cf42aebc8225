/*
 * Shows the battery warning on the UI thread unless the activity is in picture-in-picture mode.
 * The emitted value itself is never read.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

class PipModeUiRunnable constructor(
    private val value: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        if (teacherActivity.isInPipMode())
            return
        teacherActivity.showBatteryWarning()
    }

}
