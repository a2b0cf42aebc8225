/*
 * Immutable snapshot of client events for the all-events page, empty by default.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.allevents

import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent

data class AllEventsState(
    val clientEventList: List<ClientEvent> = emptyList()
)
