package de.dortevo.university.consumerkit.util.media

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

import de.dortevo.university.consumerkit.log.ConsumerLog

import java.io.IOException

/**
 * the general control logic of a AudioPlayer
 *
 * release() and all other functions should handle non-blocking multiple times calls (without exception)
 */
abstract class SlideAudioPlayer(private val context: Context) {
    /**
     * handling the audio focus of the android system
     * initialized on first use (lazy initialization), NEVER null
     */
    private val audioFocus: AudioFocus by lazy {
        // Created on the first play, completion or release, not in the constructor.
        AudioFocus(context)
    }

    /**
     * is the media player of the last play call
     * is null until the first play call
     */
    private var currentMediaPlayer: MediaPlayer? = null

    /**
     * can be null (after release), can be different values over the live span
     * this function have to be called only at the end of the audio (on completion of the last audio)
     */
    protected var completionListener: (() -> Unit)? = null

    /**
     * called when some error happen like mediaPlayer can't play the audio, the onCompletionListener is NOT invoked
     *
     * is set null after release
     */
    protected var errorListener: (() -> Unit)? = null

    /**
     * has the class-user called already release()?
     */
    protected var isReleaseCalled = false

    abstract fun play()

    /**
     * should release the media player and handle some cleanup functions
     */
    protected open fun onMediaCompleted(mediaPlayer: MediaPlayer) {
        // Releases this completed player, not currentMediaPlayer, which may already be a newer
        // one.
        mediaPlayerRelease(mediaPlayer)
        audioFocus.releaseAudioFocus()
    }

    /**
     * releases the current media player and the audio focus and resets the listeners
     */
    open fun release() {
        // Listeners are cleared first so nothing is delivered to the caller after release.
        completionListener = null
        errorListener = null
        audioFocus.releaseAudioFocus()
        mediaPlayerRelease(currentMediaPlayer)
        // currentMediaPlayer keeps its released instance; a second release reaches
        // mediaPlayerRelease again, which logs and swallows an IllegalStateException.
        isReleaseCalled = true //reset by startMediaPlayer
    }

    /**
     * true:  release() was not called since the last play, or the audio is still playing
     * false: release() was called and nothing is played
     */
    open fun isPlaying(): Boolean {
        return try {
            // Only release() sets the flag, so this stays true after the audio completes on its
            // own until release() is called.
            !isReleaseCalled || currentMediaPlayer?.isPlaying ?: false
        } catch (exception: IllegalStateException) {
            ConsumerLog.e("error while checking is media playing: $exception", "AUDIO_ERROR")
            false
        }
    }

    /**
     * set the listener called when the last media audio file has finished
     *
     * @param listener replace the old listener
     * @return this
     */
    fun setOnCompletionListener(listener: () -> Unit): SlideAudioPlayer {
        this.completionListener = listener
        return this
    }

    /**
     * set the listener called when an error happened
     *
     * @param listener replace the old listener
     * @return this
     */
    fun setOnErrorListener(listener: () -> Unit): SlideAudioPlayer {
        this.errorListener = listener
        return this
    }

    /**
     * releases the previous media player and starts a new one to play the audio file
     * (onCompletionListener called at the end, on error the error callback is called)
     *
     * @param audioUri data source
     */
    protected fun startMediaPlayer(audioUri: Uri) {
        // One player at a time: the previous one is released before a new one is created.
        mediaPlayerRelease(currentMediaPlayer)
        audioFocus.requestAudioFocus()

        //after audio focus is called to reduce other audios
        val audioAttributes: AudioAttributes = audioAttribute()
        try {
            currentMediaPlayer = MediaPlayer() //one class handles only one audio at once
            // Reset before setup, so a play that fails after this point still reports playing
            // until release().
            isReleaseCalled = false
            currentMediaPlayer?.apply {
                setAudioAttributes(audioAttributes)
                setDataSource(context, audioUri)
                // Synchronous prepare; start() must only follow a finished prepare.
                prepare()
                setOnCompletionListener(::onMediaCompleted)
                start()
            }
        } catch (exception: IOException) {
            // A failed setup leaves the broken instance in currentMediaPlayer; it is released by
            // the next play or release().
            errorListener?.invoke()
            ConsumerLog.e("IOException MediaPlayer failed for file $audioUri: $exception", "AUDIO_ERROR")
        } catch (exception: IllegalArgumentException) {
            errorListener?.invoke()
            ConsumerLog.e("IllegalArgumentException MediaPlayer failed for file $audioUri: $exception", "AUDIO_ERROR")
        } catch (exception: SecurityException) {
            errorListener?.invoke()
            ConsumerLog.e("SecurityException MediaPlayer failed for file $audioUri: $exception", "AUDIO_ERROR")
        } catch (exception: IllegalStateException) {
            errorListener?.invoke()
            ConsumerLog.e("IllegalStateException MediaPlayer start failed for file  $audioUri: $exception", "AUDIO_ERROR")
        } catch (exception: Exception) {
            errorListener?.invoke()
            ConsumerLog.e("MediaPlayer failed to play (maybe audio not supported from device or corrupted audio file) $audioUri: $exception", "AUDIO_ERROR")
        }
    }

    private fun mediaPlayerRelease(mediaPlayer: MediaPlayer?) {
        try {
            // A null player, before the first play, is ignored.
            mediaPlayer?.release()
        } catch (exception: IllegalStateException) {
            ConsumerLog.e("release exception: $exception", "AUDIO_ERROR")
        }
    }

    private fun audioAttribute(): AudioAttributes {
        return AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()
    }
}
