package de.dortevo.university.consumerkit.util.media

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper

import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.common.audio.AudioData
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup

import java.io.File
import java.util.LinkedList
import java.util.Queue

/**
 * Play list of audio groups in order.
 */
class SlideGroupAudioPlayer(context: Context) : SlideAudioPlayer(context) {

    private lateinit var audioQueue: Queue<AudioData?>

    /**
     * Uses the main looper, so audio starts and completion callbacks run on the main thread.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * [playing] is true from [play] until [release] is called or the whole queue has completed.
     */
    private var playing: Boolean = false

    /**
     * Time in ms, how much delay needed to play next audio after current playing audio completes.
     * It is not delay between calling next audio play and current audio ends.
     * It is 'next audio play start delay' after 'current audio complete'
     */
    private var nextAudioDelay = 0L

    companion object {
        /**
         * @return true if list of [AudioGroup] not empty and first one of it has audios.
         */
        fun hasAudio(audioGroups: List<AudioGroup>?): Boolean {
            return (audioGroups?.isNotEmpty() == true  // has audioGroups
                    && audioGroups.first().audios?.isNotEmpty() == true) // and first audioGroup has audios
        }
    }

    fun setAudioGroups(audioGroups: List<AudioGroup>): SlideAudioPlayer {
        completionListener = null
        // Groups are queued by ascending order. sortedBy is stable, so groups with equal order
        // keep their list order.
        val sortedAudioGroups = audioGroups.sortedBy { it.order }.asSequence()

        val newList: Queue<AudioData?> = LinkedList()
        for (group in sortedAudioGroups) {
            // The range 0..repeat is inclusive, so each group plays repeat + 1 times. For example,
            // repeat 2 with audios [a, b] queues a, b, a, b, a, b. A negative repeat queues
            // nothing.
            for (i in 0..group.repeat) {
                group.audios?.let {
                    for (audio in it) {
                        newList.add(audio)
                    }
                }
            }
        }
        audioQueue = newList
        return this
    }

    /**
     * Set audioGroup to play audios.
     */
    fun setAudioGroup(audioGroup: AudioGroup): SlideAudioPlayer {
        completionListener = null
        val newList: Queue<AudioData?> = LinkedList()
        for (i in 0..audioGroup.repeat) {
            audioGroup.audios?.let {
                for (audio in it) {
                    newList.add(audio)
                }
            }
        }
        audioQueue = newList
        return this
    }

    override fun play() {
        // fail fast if player is not properly prepared.
        if (!this::audioQueue.isInitialized) {
            ConsumerLog.e(
                msg = "SlideAudioPlayer 'setAudioFiles()' not called, 'fileList' not initialized or empty",
                code = "AUDIO_ERROR",
            )
            errorListener?.invoke()
            return
        }
        // Fixed delay before the first audio starts.
        nextAudioDelay = 800L
        if (isReleaseCalled || audioQueue.isEmpty()) {
            playing = false
            if (!isReleaseCalled) {
                handler.post { completionListener?.invoke() }
            }
            return
        }
        playing = true
        playNext()
    }

    override fun onMediaCompleted(mediaPlayer: MediaPlayer) {
        super.onMediaCompleted(mediaPlayer)
        if (audioQueue.isEmpty()) {
            if (isReleaseCalled) {
                return
            }

            // The completion listener fires after the last audio's delayAfterMs, the same gap used
            // between audios.
            handler.postDelayed(
                {
                    // Checked again when the delayed task runs, because release can happen during
                    // the delay.
                    if (!isReleaseCalled) {
                        playing = false
                        completionListener?.invoke()
                    }
                },
                nextAudioDelay
            )
            return
        }
        playNext()
    }

    override fun isPlaying(): Boolean {
        return playing
    }

    override fun release() {
        super.release()
        // The null token removes every pending task on this handler: the next audio start and the
        // pending completion call.
        handler.removeCallbacksAndMessages(null)
        playing = false
    }

    private fun playNext() {
        if (isReleaseCalled || audioQueue.size == 0) {
            return
        }
        handler.postDelayed(
            {
                playSingleAudioFromQueue()
            },
            nextAudioDelay,
        )
    }

    /**
     * Play single audio from queue top.
     */
    private fun playSingleAudioFromQueue() {
        if (isReleaseCalled) {
            return
        }
        val audio = audioQueue.poll() ?: return
        // This value becomes the gap after this audio ends. For example, 500 means the next audio
        // (or the completion call) starts 500 ms after completion. Null means no gap.
        nextAudioDelay = audio.delayAfterMs ?: 0L
        try {
            startMediaPlayer(Uri.fromFile(File(audio.file)))
        } catch (ex: Exception) {
            // Failures are logged, playback stops and the error listener is called.
            ConsumerLog.e("file path to Uri failed: $audio.file: $ex", "AUDIO_ERROR")
            playing = false
            errorListener?.invoke()
        }
    }
}
