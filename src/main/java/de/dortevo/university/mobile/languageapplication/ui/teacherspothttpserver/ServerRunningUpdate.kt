/*
 * Switches the server screen between running and stopped states from a Boolean, and records that
 * state in isServerRunning.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.view.View

class ServerRunningUpdate(private val value: Any, private val teacherSpotActivity: TeacherSpotHttpServerActivity) : Runnable {

    override fun run() {
        // Both branches set the same five views to opposite visibilities. The start and setup
        // buttons show only while the server is stopped. The stop, view-as-student and
        // connected-devices controls show only while it is running.
        if (value as Boolean) {
            teacherSpotActivity.isServerRunning = true
            teacherSpotActivity.ui.startServer.visibility = View.GONE
            teacherSpotActivity.ui.setupSever.visibility = View.GONE
            teacherSpotActivity.ui.stopServer.visibility = View.VISIBLE
            teacherSpotActivity.ui.viewAsStudent.visibility = View.VISIBLE
            teacherSpotActivity.ui.showConnectedDevices.visibility = View.VISIBLE
        } else {
            teacherSpotActivity.isServerRunning = false
            teacherSpotActivity.ui.startServer.visibility = View.VISIBLE
            teacherSpotActivity.ui.setupSever.visibility = View.VISIBLE
            teacherSpotActivity.ui.stopServer.visibility = View.GONE
            teacherSpotActivity.ui.viewAsStudent.visibility = View.GONE
            teacherSpotActivity.ui.showConnectedDevices.visibility = View.GONE
        }
    }
}
