package de.dortevo.university.consumerkit.util.media

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

import de.dortevo.university.consumerkit.log.ConsumerLog

import java.io.File

/**
 * extends the SlideAudioPlayer to play only the single audio, set the file by setAudioFile(path) or setAudioUri(uri)
 *
 * supported formats from android: 3gpp, mp3, mp4 aac.m4a (m4a need SPECIFIC ATTRIBUTES otherwise throws exception) like "public.aac-audio" or "m4a"
 *
 * if released set all listener to null, related android functions should not throw exception when called after release
 */
class SingleAudioPlayer(context: Context) : SlideAudioPlayer(context) {

    private lateinit var singleAudioUri: Uri

    /**
     * setAudioFile or setAudioUri and setOnCompletionListener before
     *
     * start the audio player
     * if media finish, the onCompletionListener is automatic called
     * if error, the onErrorListener is automatic called
     */
    override fun play() {
        // Without a URI nothing starts; only the error listener is told.
        if (!this::singleAudioUri.isInitialized) {
            ConsumerLog.e(
                "SlideAudioPlayer 'setAudioFiles()' not called, 'fileList' not initialized or empty",
                "AUDIO_ERROR"
            )
            errorListener?.invoke()
            return
        }
        startMediaPlayer(singleAudioUri)
    }

    /**
     * release audio handling and call OnCompletionListener
     */
    override fun onMediaCompleted(mediaPlayer: MediaPlayer) {
        // Player and audio focus are released before the listener runs, so the listener can start
        // the next play.
        super.onMediaCompleted(mediaPlayer)
        completionListener?.invoke()
    }

    /**
     * add audio file in the storage to play (m4a) (if called multiple times only the last is set)
     *
     * @param file full path like "/data/data/de.yourapp.package/files/CrashLog_json"
     * @return class instance itself
     */
    fun setAudioFile(file: String): SlideAudioPlayer {
        // On failure the error is only logged and the previously set URI stays in place.
        try {
            setAudioUri(Uri.fromFile(File(file)))
        } catch (e: Exception) {
            ConsumerLog.e("file path to Uri failed: $file: $e", "AUDIO_ERROR")
        }
        return this
    }

    /**
     * add audio file in the storage to play (m4a) (if called multiple times only the last is set)
     * resets the completion listener
     *
     * @param uri full path in storage
     * @return class instance itself
     */
    fun setAudioUri(uri: Uri): SlideAudioPlayer {
        singleAudioUri = uri
        // Clears the completion listener, so setOnCompletionListener must be called after setting
        // the URI.
        completionListener = null
        return this
    }
}
