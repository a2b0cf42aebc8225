/*
 * Holds one device row (name, address, avatar, last event time, expanded flag and events) and
 * decides connection status by comparing the last-seen time with the current clock.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list

import android.graphics.Bitmap
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import java.util.Date

data class DeviceData(
    val name: String?,
    val ipAddress: String,
    var userImage: Bitmap?,
    var lastSeen: Date,
    var isExpanded: Boolean = false,
    var eventList: List<ClientEvent>,

    ) {

    sealed class DeviceStatus {
        object CONNECTED : DeviceStatus()
        object DISCONNECTED : DeviceStatus()
    }

    companion object {
        /**
         * Five minutes in milliseconds: 1000 * 60 * 5 = 300 000.
         */
        private const val disconnectionThreshold = 1000 * 60 * 5

        fun isStillConnected(date: Date): Boolean {
            val now = Date()
            val difference = now.time - date.time
            // Uses <=, so exactly five minutes still counts as connected; a lastSeen in the future
            // gives a negative difference and also counts as connected.
            return difference <= disconnectionThreshold
        }
    }
}
