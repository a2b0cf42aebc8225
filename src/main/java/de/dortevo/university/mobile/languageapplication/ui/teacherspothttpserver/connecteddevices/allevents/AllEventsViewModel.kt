/*
 * Holds the all-events list as Compose state and tags each client event with the user signed in
 * from that event's IP at that point in the sequence.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.allevents

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization.AnonymousSignUpEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization.SignInEvent
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

class AllEventsViewModel: BaseViewModel() {
    var state: AllEventsState by mutableStateOf(AllEventsState())
        private set

    fun setData(eventList: List<ClientEvent>) {
        // Works on a copy, so later changes to the caller's list do not alter this pass.
        val previousList = eventList.toList()
        // Tracks the signed-in user per client IP while walking the events in order
        val mapAuthorizedUsers = mutableMapOf<String, User>()
        // The map starts empty on every call, so each update rebuilds user attribution from the
        // full list. For example, a sign-in of U from A, then event X from A, then an anonymous
        // sign-up from A, then Y from A are tagged U, U, no user and no user.
        state = state.copy(
            clientEventList = previousList.map {
                if (it is AnonymousSignUpEvent) {
                    mapAuthorizedUsers.remove(it.ip)
                } else if (it is SignInEvent) {
                    mapAuthorizedUsers[it.ip] = it.user
                }
                it.cloneWith(mapAuthorizedUsers[it.ip])
            }
        )
    }
}
