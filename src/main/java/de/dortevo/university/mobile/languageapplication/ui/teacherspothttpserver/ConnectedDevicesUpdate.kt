/*
 * Applies a connected-clients value on the UI thread: the untyped value is cast to a list of
 * ClientEvent and passed to setConnectedDevicesCount.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent

class ConnectedDevicesUpdate(private val value: Any, private val teacherSpotActivity: TeacherSpotHttpServerActivity) : Runnable {
    override fun run() {
        teacherSpotActivity.setConnectedDevicesCount(value as List<ClientEvent>)
    }
}
