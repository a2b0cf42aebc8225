package de.dortevo.university.consumerkit.util.media

import com.google.android.exoplayer2.ui.PlayerView
import de.dortevo.university.consumerkit.slide.common.SimpleVideo

/**
 * Plays a slide's video in a PlayerView.
 */
interface SlideVideoPlayer {

    fun with(playerView: PlayerView, videoData: SimpleVideo): SlideVideoPlayer
    fun setListener(listener: PlayerListener): SlideVideoPlayer
    fun play()
    fun pause()
    fun restart()
    fun isPlaying(): Boolean
    fun release()

    interface PlayerListener {
        /**
         * The video has played to its end.
         */
        fun onStateEnded()
    }
}
