package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent

class SetConnectedDevicesCountRunnable(
    private val event: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity,
    private val eventList: List<*>
) : Runnable {

    /**
     * Runs on the UI thread. It passes the emitted event list to
     * setConnectedDevicesCount.
     */
    override fun run() {
        val list = event as List<*>
        teacherActivity.setConnectedDevicesCount(list as List<ClientEvent>)
    }
}
