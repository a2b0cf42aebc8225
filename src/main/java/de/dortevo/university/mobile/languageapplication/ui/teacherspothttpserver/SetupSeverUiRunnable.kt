/*
 * Applies an emitted Boolean as the pending no-configuration flag and updates the start and setup
 * controls to match it.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import de.dortevo.university.mobile.languageapplication.R

class SetupSeverUiRunnable constructor(
    private val value: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        // The flag is stored first because the next two statements read the field, not the value.
        teacherActivity.pendingNoConfigurationWarning =
            value as Boolean
        teacherActivity.ui.startServer.isEnabled = teacherActivity.pendingNoConfigurationWarning.not()
        // Example: true disables startServer and labels setupSever with the setup string. False
        // enables startServer and shows the edit string.
        teacherActivity.ui.setupSever.text = if (teacherActivity.pendingNoConfigurationWarning)
            teacherActivity.getString(
                R.string.teacher_spot_http_server_setup
            ) else
            teacherActivity.getString(
                R.string.teacher_spot_http_server_edit
            )
    }

}
