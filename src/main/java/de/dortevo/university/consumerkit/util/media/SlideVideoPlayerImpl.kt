/*
 * Plays a local video file through one ExoPlayer bound to a PlayerView. If the decoder fails, it
 * swaps a VideoView into that same view and plays the file there. with must come first: it
 * attaches the player, applies the background and resize settings, and prepares the media item.
 * play, pause and restart then drive ExoPlayer and also the fallback VideoView once it exists. A
 * listener registered in init holds audio focus while the player is ready and set to play, and it
 * reports the end of playback. release frees the player, the focus and the fallback view, and
 * after that every control call only logs.
 */
package de.dortevo.university.consumerkit.util.media

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import android.widget.VideoView

import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.mediacodec.MediaCodecDecoderException
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.common.SimpleVideo

import java.io.File

/**
 * Entry point to start, stop video.
 */
class SlideVideoPlayerImpl(private val context: Context) : SlideVideoPlayer {

    /**
     * [release] has been called.
     */
    private var isReleased: Boolean = false

    /**
     * Player Listener
     */
    private var playerListener: SlideVideoPlayer.PlayerListener? = null

    // Work around
    private var playerView: PlayerView? = null
    /**
     * This is set only by the fallback path and stays null until ExoPlayer reports a decoder
     * error.
     */
    private var videoView: VideoView? = null
    /**
     * This is kept from with so that the fallback can play the same file.
     */
    private var videoUri: Uri? = null

    /**
     * The player is lazy, but init adds a listener to it, so it is built together with this
     * object.
     */
    private val exoPlayer: SimpleExoPlayer by lazy {
        SimpleExoPlayer.Builder(context).build()
    }

    private val audioFocus: AudioFocus by lazy {
        AudioFocus(context)
    }

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: ExoPlaybackException) {
                // Only decoder failures switch to the VideoView; other playback errors are just
                // logged, and playerListener is not told about them.
                if (error.cause is MediaCodecDecoderException) {
                    ConsumerLog.e(
                        msg = "ExoPLayer-MediaCodecDecoderException: ${error.stackTraceToString()}\n\n" +
                                "diagnosticInfo: ${(error.cause as? MediaCodecDecoderException)?.diagnosticInfo}\n\n" +
                                "CONTINUE TRY WITH: VideoView",
                        code = "MEDIA_CODEC_ERROR"
                    )
                    tryPlayWithVideoViewAsWorkAround()
                } else {
                    ConsumerLog.e(
                        msg = "ExoPlaybackException: ${error.stackTraceToString()}",
                        code = "VIDEO_ERROR",
                    )
                }
            }

            @Suppress("DEPRECATION")
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Focus is held only while playWhenReady is set and the state is STATE_READY.
                // Buffering, pausing, idle and ended all release it; for example, pause clears
                // playWhenReady, so the next callback releases focus.
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    audioFocus.requestAudioFocus()
                } else audioFocus.releaseAudioFocus()

                if (playbackState == Player.STATE_ENDED) {
                    // This covers ExoPlayer's end; the fallback reports its end through the
                    // VideoView completion listener.
                    playerListener?.onStateEnded()
                }
            }
        })
    }

    override fun with(playerView: PlayerView, videoData: SimpleVideo): SlideVideoPlayerImpl {
        // After release the call is logged and ignored, but this is still returned so chained
        // calls keep working.
        if (isReleased) {
            ConsumerLog.i("play error: ExoPlayer instance is released")
            return this
        }
        this.playerView = playerView
        playerView.player = exoPlayer
        setPlayerViewParams(playerView, videoData)
        // videoSource is treated as a file path, and Uri.fromFile turns it into a file URI.
        videoUri = Uri.fromFile(File(videoData.videoSource))
        // This is the MediaItem representing the media to be played.
        val mediaItem: MediaItem = MediaItem.fromUri(videoUri!!)
        exoPlayer.setMediaItem(mediaItem)
        // prepare only loads the media; playback starts once play sets playWhenReady.
        exoPlayer.prepare()
        return this
    }

    override fun setListener(listener: SlideVideoPlayer.PlayerListener): SlideVideoPlayer {
        this.playerListener = listener
        return this
    }

    override fun play() {
        if (isReleased) {
            ConsumerLog.e("restart error: ExoPlayer instance is released")
            return
        }
        // videoView is null unless the fallback ran, so the safe call does nothing in the normal
        // case.
        exoPlayer.playWhenReady = true
        videoView?.start()
    }

    override fun pause() {
        if (isReleased) {
            ConsumerLog.e("restart error: ExoPlayer instance is released")
            return
        }
        exoPlayer.playWhenReady = false
        videoView?.pause()
    }

    override fun restart() {
        if (isReleased) {
            ConsumerLog.e("restart error: ExoPlayer instance is released")
            return
        }
        exoPlayer.seekTo(0)
        exoPlayer.playWhenReady = true
        videoView?.seekTo(0)
        videoView?.start()
    }

    override fun isPlaying(): Boolean {
        // This reads only ExoPlayer's state, not the fallback VideoView's state.
        return exoPlayer.isPlaying
    }

    override fun release() {
        exoPlayer.release()
        audioFocus.releaseAudioFocus()
        releaseWorkAroundVideoView()
        // The flag is set last; isPlaying does not check it and still queries exoPlayer.
        isReleased = true
    }

    private fun setPlayerViewParams(playerView: PlayerView, videoData: SimpleVideo) {
        // Set player background
        val color =
            if (videoData.background == "BLACK") R.color.consumer_kit_dark_color
            else R.color.consumer_kit_white
        // A background of "BLACK" picks the dark color, and any other value picks white. The
        // shutter shown before the first frame uses the same color.
        playerView.setBackgroundColor(ContextCompat.getColor(playerView.context, color))
        playerView.setShutterBackgroundColor(ContextCompat.getColor(playerView.context, color))
        // Set player fit ratio
        playerView.resizeMode =
            when (videoData.objectFit) {
                "FILL" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                "COVER" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
    }

    /**
     * WorkAround:
     * When ExoPlayer fails with a [MediaCodecDecoderException], play the video with a [VideoView] instead.
     */
    private fun tryPlayWithVideoViewAsWorkAround() {
        // This returns only when both are null; with no playerView, the let block below does
        // nothing.
        if (videoUri == null && playerView == null) {
            return
        }
        // player view cleanup
        playerView?.let {
            // remove all child views.
            it.removeAllViews()
            // recreate videoView after clean up.
            val videoView = VideoView(it.context)
            // keep a reference so the view can be suspended on release.
            this.videoView = videoView

            // Add videoView to player layout
            it.addView(
                videoView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
            )
            videoView.setVideoURI(videoUri)
            // Playback starts before the listeners below are attached.
            videoView.start()
            videoView.setOnCompletionListener {
                // The fallback reports its end through the same listener callback as ExoPlayer.
                playerListener?.onStateEnded()
            }
            videoView.setOnErrorListener { _, what, extra ->
                ConsumerLog.e(
                    "VideoView error: what:$what - extra:$extra",
                    "VIDEO_ERROR",
                )
                // Returning false leaves the error unhandled, so VideoView's default error
                // handling runs after the log.
                false
            }
        }
    }

    private fun releaseWorkAroundVideoView() {
        // This does nothing when no fallback VideoView was created.
        videoView?.suspend()
    }
}
