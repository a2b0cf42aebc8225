/*
 * Holds one audio player at a time and forwards calls to it. The group setters build a
 * SlideGroupAudioPlayer that queues a group's audios, and the file and URI setters build a
 * SingleAudioPlayer. Each setter first releases the current player, then replaces it, and returns
 * this so calls can chain. The listener setters, play and isPlaying forward to the current player
 * and log an error when no setter has run yet. destroy sets a flag that only play reads, so
 * setters still work afterwards but play does nothing.
 */
package de.dortevo.university.consumerkit.util.media

import android.content.Context
import android.net.Uri

import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup

/**
 * A entry point for initialize and play [SlideAudioPlayer] audio.
 */
class SlideAudioPlayerImpl(private val context: Context) {

    /**
     * [SlideAudioPlayer] instance which initialized till setXXX() is called.
     */
    private var audioPlayer: SlideAudioPlayer? = null

    /**
     * [destroy] is called.
     */
    private var isDestroyed: Boolean = false

    /**
     * Setup [SlideAudioPlayer] as [SlideGroupAudioPlayer].
     */
    fun setAudioGroups(audioGroups: List<AudioGroup>): SlideAudioPlayerImpl {
        // Releasing first stops the old player; for a group player this also drops its posted
        // delayed callbacks and clears its playing flag.
        release()
        // SlideGroupAudioPlayer.setAudioGroups clears its completion listener, so listeners must
        // be set after this call. Each group's audios are queued repeat + 1 times, so repeat 1
        // plays the list twice.
        audioPlayer = SlideGroupAudioPlayer(context).setAudioGroups(audioGroups)
        return this
    }

    /**
     * Setup [SlideAudioPlayer] as [SlideGroupAudioPlayer].
     */
    fun setAudioGroup(audioGroup: AudioGroup): SlideAudioPlayerImpl {
        release()
        audioPlayer = SlideGroupAudioPlayer(context).setAudioGroup(audioGroup)
        return this
    }

    /**
     * Setup [SlideAudioPlayer] as [SingleAudioPlayer].
     */
    fun setAudioFile(file: String): SlideAudioPlayerImpl {
        release()
        audioPlayer = SingleAudioPlayer(context).apply { setAudioFile(file) }
        return this
    }

    /**
     * Setup [SlideAudioPlayer] as [SingleAudioPlayer].
     */
    fun setAudioUri(uri: Uri): SlideAudioPlayerImpl {
        release()
        audioPlayer = SingleAudioPlayer(context).apply { setAudioUri(uri) }
        return this
    }

    fun setOnCompletionListener(listener: () -> Unit): SlideAudioPlayerImpl {
        val player = this.audioPlayer ?: run {
            ConsumerLog.e(
                "setOnCompletionListener: audioPlayer is not initialized",
                "AUDIO_ERROR"
            )
            return this
        }
        player.setOnCompletionListener(listener)
        return this
    }

    fun setOnErrorListener(listener: () -> Unit): SlideAudioPlayerImpl {
        val player = this.audioPlayer ?: run {
            ConsumerLog.e(
                "setOnErrorListener: audioPlayer is not initialized",
                "AUDIO_ERROR"
            )
            // With no player, the error listener is called at once instead of being stored, so the
            // caller still learns of the failure.
            listener.invoke()
            return this
        }
        player.setOnErrorListener(listener)
        return this
    }

    /**
     * Start playing audio(s).
     */
    fun play() {
        val player = this.audioPlayer ?: run {
            ConsumerLog.e(
                "play audioPlayer is not initialized",
                "AUDIO_ERROR"
            )
            return
        }
        // This check comes after the null check, so a missing player is logged as an error even
        // after destroy.
        if (isDestroyed) {
            ConsumerLog.i("view hosting play, has called destroy")
            return
        }
        player.play()
    }

    /**
     * Stop already playing or upcoming audios.
     */
    fun release() {
        // The reference is kept after release, so isPlaying and isGroupAudioLoaded still query the
        // released player.
        val player = this.audioPlayer ?: return
        player.release()
    }

    fun destroy() {
        isDestroyed = true
        release()
    }

    fun isPlaying(): Boolean {
        val player = this.audioPlayer ?: run {
            ConsumerLog.e(
                "isPlaying audioPlayer is not initialized",
                "AUDIO_ERROR"
            )
            return false
        }
        return player.isPlaying()
    }

    fun isGroupAudioLoaded(): Boolean {
        // This is true only for the group variant and false when nothing has been set or a single
        // file or URI was set.
        return audioPlayer?.let {
            it is SlideGroupAudioPlayer
        } ?: false
    }
}
