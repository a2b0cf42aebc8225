/*
 * Plays one audio source for a slide, building on SlideAudioPlayer. setAudioFile turns a path into
 * a file Uri and passes it to setAudioUri, which stores it. setAudioUri also clears
 * completionListener, so a listener must be set after it. play reports an error instead of
 * starting if no Uri was stored. On completion, the base handling runs before the listener is
 * invoked.
 */
package de.dortevo.university.consumerkit.util.media

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import de.dortevo.university.consumerkit.ErrorListener
import java.io.File

/**
 * Audio player for slides that consist of a single audio file
 * @param errorListener error interface for callback
 */
@Suppress("LeakingThis")
class SlideSingleAudioPlayer(context: Context, errorListener: ErrorListener) : SlideAudioPlayer(context, errorListener) {

    /**
     * URI to device file
     */
    private lateinit var singleAudioUri: Uri

    override fun play() {
        // Reading a lateinit property before it is assigned would throw, so this check comes
        // before any use of singleAudioUri.
        if (!::singleAudioUri.isInitialized) {
            errorListener.onError("SlideAudioPlayer 'setAudioFiles()' not called, 'fileList' not initialized or empty")
            return
        }
        super.play()
        startMediaPlayer(singleAudioUri)
    }

    override fun onMediaCompleted(mediaPlayer: MediaPlayer) {
        super.onMediaCompleted(mediaPlayer)
        completionListener?.invoke()
    }

    fun setAudioFile(file: String): SlideAudioPlayer {
        try {
            val uri = Uri.fromFile(File(file))
            setAudioUri(uri)
        } catch (e: Exception) {
            errorListener.onError("file path to Uri failed: $file: $e")
        }
        return this
    }

    fun setAudioUri(uri: Uri): SlideAudioPlayer {
        singleAudioUri = uri
        completionListener = null
        return this
    }
}
