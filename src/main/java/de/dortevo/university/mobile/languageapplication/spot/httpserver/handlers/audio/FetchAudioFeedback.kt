/*
 * Serves cached audio-feedback data for one language and feedback type. The cache key and file
 * name both come from languageAndType, which is recomputed from the request parameters on every
 * access. doServe first publishes an event with those values, then leaves the response to the base
 * handler.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.audio

import de.dortevo.university.mobile.languageapplication.data.tools.Context
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler

import fi.iki.elonen.NanoHTTPD

import java.io.File

class FetchAudioFeedback(
    serveShared: ServeShared
) : CacheAuthorizationHandler(serveShared) {

    companion object {
        const val AUDIO_FEEDBACK_KEY = "audioFeedbackType"
        const val LANGUAGE_CODE_KEY = "languageCode"
        const val LANGUAGE_NULL = "null"
    }

    override fun getCacheKey(): String {
        return "audiofeedback_${languageAndType.first}_${languageAndType.second}"
    }

    override fun getAssetFile(): File {
        val directory = File("${Context.getFilesDir(context.get())!!.absolutePath}/cached.requests/audiofeedback")
        // Taking .name keeps only the last path segment, so x/de_A.json becomes de_A.json inside
        // the directory.
        val fileName = File("${languageAndType.first}_${languageAndType.second}.json").name
        return File(directory, fileName)
    }

    override fun doServe(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        serveShared.events.onNext(
            FetchAudioFeedbackEvent(
                session.remoteIpAddress,
                language = languageAndType.first,
                audioFeedbackType = languageAndType.second
            )
        )
        return super.doServe(session)
    }

    // Slideshow requests carry the feedback type in the language code parameter and vice versa
    val languageAndType: Pair<String, String>
        get() {
            // E.g. languageCode=SLIDE with audioFeedbackType=de gives (de, SLIDE). A missing
            // parameter falls back to the string null for the language or to SLIDESHOW for the
            // type.
            return if (parameters.get[LANGUAGE_CODE_KEY] == "SLIDESHOW" || parameters.get[LANGUAGE_CODE_KEY] == "SLIDE") {
                Pair(parameters.get[AUDIO_FEEDBACK_KEY] ?: LANGUAGE_NULL, parameters.get[LANGUAGE_CODE_KEY] ?: "SLIDESHOW")
            } else {
                Pair(parameters.get[LANGUAGE_CODE_KEY] ?: LANGUAGE_NULL, parameters.get[AUDIO_FEEDBACK_KEY] ?: "SLIDESHOW")
            }
        }
}
