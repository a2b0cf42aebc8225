/*
 * Wraps AudioManager focus requests in one request/release pair that picks the API by Android
 * version. From Android O on, one lazily built AudioFocusRequest with media usage and speech
 * content serves both requesting and abandoning. Older versions use the deprecated stream-based
 * calls with no focus listener.
 */
package de.dortevo.university.consumerkit.util.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Asks the system for audio focus while media plays, so other apps duck or pause: transient
 * focus for slide media (the Context constructor), full focus for a lesson screen (the other).
 */
class AudioFocus(
    private val audioManager: AudioManager,
    private val focusGain: Int = AudioManager.AUDIOFOCUS_GAIN
) {

    constructor(context: Context) : this(
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
    )

    /**
     * Built on first use and then kept, so release hands back the very request object that was
     * requested; null below O, where the !! paths are not reached.
     */
    private val focusRequest: AudioFocusRequest? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(focusGain)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .build()
        } else null
    }

    fun requestAudioFocus(): Boolean {
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(focusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, focusGain)
        }
        // Only a granted result counts; any other result, such as a failed request, gives false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(null)
        }
    }
}
