/*
 * Event recording one client's audio-feedback fetch, with the requested language and feedback
 * type.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.audio

import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent

class FetchAudioFeedbackEvent(
    remoteIpAddress: String?,
    val language: String,
    val audioFeedbackType: String
) : ClientEvent(FetchAudioFeedbackEvent.NAME, remoteIpAddress) {

    companion object {
        const val NAME = "FetchAudioFeedbackEvent"
    }

    /**
     * Returns a new event with the same ip, language and type.
     */
    override fun cloneWith(user: User): ClientEvent {
        return FetchAudioFeedbackEvent(ip, language, audioFeedbackType)
    }

    /**
     * Always returns an empty message.
     */
    override fun message(): String {
        return ""
    }
}
