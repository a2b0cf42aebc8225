/*
 * Drives a slide that plays a single video and counts as answered only after playback has reached
 * its end. bindSlide first resets the view state and attaches the content's video to the player
 * view, then wires the button clicks and the player's end callback. Full-screen state is a flag
 * flipped by the full-screen button and reported through the registered listener, while the host
 * calls enterFullScreen or exitFullScreen to update the icon. The lifecycle listener pauses or
 * releases the one lazily created player that every callback shares.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.videoonly

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ui.PlayerView
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.FullScreenRequestListener
import de.dortevo.university.consumerkit.slide.FullScreenSlide
import de.dortevo.university.consumerkit.util.media.SlideVideoPlayer
import de.dortevo.university.consumerkit.util.media.SlideVideoPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

internal class VideoOnlyViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: VideoOnlyContent
) : BaseViewHolder<VideoOnlyContent, Any>, FullScreenSlide {

    /**
     * This must stay above the view lookups below, because initializers run in declaration order
     * and the findViewById calls need the inflated layout to already be inside parentLayout.
     */
    init {
        View.inflate(parentLayout.context, R.layout.consumer_kit_video_only_landscape, parentLayout)
    }

    private val context = parentLayout.context

    /**
     * The player is created on first use, and every click handler and lifecycle callback goes
     * through this one instance.
     */
    private val videoPlayer: SlideVideoPlayer by lazy { SlideVideoPlayerImpl(context) }
    private var isVideoFinished = false
    private var isFullScreen = false
    private var fullScreenListener: FullScreenRequestListener? = null

    private val singleVideo: PlayerView = parentLayout.findViewById(R.id.singleVideo)
    private val playButtonBig: ImageView = parentLayout.findViewById(R.id.playButton)
    private val replayButton: ImageView = parentLayout.findViewById(R.id.replayButton)
    private val fullScreenButton: ImageView = parentLayout.findViewById(R.id.fullScreenButton)
    private val playerControllerLayout: ConstraintLayout = parentLayout.findViewById(R.id.playerControllerLayout)

    /**
     * Returns success only once the player's end callback has set isVideoFinished; bindContent
     * clears the flag, so after a rebind the video must be watched to the end again.
     */
    override fun getAnswer(): Answer<Any> = if (isVideoFinished) Answer.success(content.slideId) else Answer.fail(content.slideId)

    override fun getSlideLifecycleListener(): SlideLifecycleListener = object : SlideLifecycleListener {
            override fun onSlidePause() {
                videoPlayer.pause()
            }

            override fun onDestroy() {
                videoPlayer.release()
            }
        }

    override fun isContentValidationBroken(): Boolean = VideoOnlyContentValidator(content).isValidationBroken()

    override fun bindSlide() {
        bindContent(content)
        initListeners()
    }

    // FullScreenSlide interface implementation

    override fun isInFullScreenState(): Boolean {
        return isFullScreen
    }

    /**
     * Only swaps the icon to the exit variant; isFullScreen itself is flipped by the full-screen
     * button click.
     */
    override fun enterFullScreen() {
        fullScreenButton.setImageResource(R.drawable.consumer_kit_ic_fullscreen_exit_video)
    }

    override fun exitFullScreen() {
        setLayoutStable()
    }

    override fun setFullScreenRequestListener(listener: FullScreenRequestListener) {
        this.fullScreenListener = listener
    }

    private fun initListeners() {

        // Hides and disables the large play button so it starts playback only once, then shows the
        // controller row.
        playButtonBig.setOnClickListener {
            playButtonBig.visibility = View.GONE
            playButtonBig.setEnabled(false)
            playerControllerLayout.visibility = View.VISIBLE
            videoPlayer.play()
        }

        replayButton.setOnClickListener {
            videoPlayer.restart()
        }

        // Flips the flag first, then passes the new value to the listener if one has been
        // registered.
        fullScreenButton.setOnClickListener {
            isFullScreen = !isFullScreen
            fullScreenListener?.onFullScreenRequest(isFullScreen)
        }

        videoPlayer.setListener(object : SlideVideoPlayer.PlayerListener {
            // Reaching the end always requests leaving full screen and marks the video as watched;
            // that mark stays set until the next bindContent.
            override fun onStateEnded() {
                isFullScreen = false
                fullScreenListener?.onFullScreenRequest(false)
                if (!isVideoFinished) {
                    isVideoFinished = true
                }
            }
        })
    }

    /**
     * Resets the slide to its initial state: the watched flag is cleared, the controller is
     * hidden, the big play button is shown and enabled, and then the video is attached to the
     * player view.
     */
    private fun bindContent(content: VideoOnlyContent) {
        isVideoFinished = false
        playerControllerLayout.visibility = View.GONE
        playButtonBig.visibility = View.VISIBLE
        playButtonBig.setEnabled(true)
        videoPlayer.with(singleVideo, content.video)
        singleVideo.useController = true

        setLayoutStable()
    }

    /**
     * Shared by bindContent and exitFullScreen to return both the flag and the icon to the
     * non-full-screen state.
     */
    private fun setLayoutStable() {
        isFullScreen = false
        fullScreenButton.setImageResource(R.drawable.consumer_kit_ic_fullscreen_video)
    }
}
