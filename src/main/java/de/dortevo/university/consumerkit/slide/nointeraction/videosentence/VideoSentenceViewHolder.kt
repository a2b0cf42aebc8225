/*
 * Shows a video slide with a sentence, inflating its landscape layout into the given parent and
 * laying video and text out side by side or stacked. bindSlide resets the view state, loads the
 * content's video into the player and wires the buttons. The full-screen button only flips
 * isFullScreen and reports the request to the listener; the layout changes only when
 * enterFullScreen or exitFullScreen is called. The slide's answer depends on isVideoFinished,
 * which the player's end-of-playback callback sets.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.videosentence

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline

import com.google.android.exoplayer2.ui.PlayerView

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.FullScreenRequestListener
import de.dortevo.university.consumerkit.slide.FullScreenSlide
import de.dortevo.university.consumerkit.util.media.SlideVideoPlayer
import de.dortevo.university.consumerkit.util.media.SlideVideoPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

class VideoSentenceViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: VideoSentenceContent
) : BaseViewHolder<VideoSentenceContent, Any>, FullScreenSlide {
    /**
     * Flipped by the full-screen button before the request is sent, and reset to false by
     * setLayoutStable and when playback ends; enterFullScreenState does not set it.
     */
    private var isFullScreen = false
    private val context = parentLayout.context
    /**
     * Created on first access, whether from bindContent or from a lifecycle callback, so every
     * caller shares the one player.
     */
    private val videoPlayer by lazy { SlideVideoPlayerImpl(context) }

    private var fullScreenListener: FullScreenRequestListener? = null
    /**
     * Set when playback reaches its end and cleared by bindContent, so it covers only the current
     * binding.
     */
    private var isVideoFinished = false
    /**
     * Kotlin runs initializers in declaration order, so this inflate must stay above the
     * findViewById properties below or those lookups would find none of the views.
     */
    init {
        ConstraintLayout.inflate(
            parentLayout.context,
            R.layout.consumer_kit_video_sentence_landscape,
            parentLayout
        )
    }

    private val singleVideo = parentLayout.findViewById<PlayerView>(R.id.singleVideo)
    private val playButtonBig = parentLayout.findViewById<ImageView>(R.id.playButton)
    private val replayButton = parentLayout.findViewById<ImageView>(R.id.replayButton)
    private val fullScreenButton = parentLayout.findViewById<ImageView>(R.id.fullScreenButton)
    private val playerControllerLayout =
        parentLayout.findViewById<ConstraintLayout>(R.id.playerControllerLayout)
    private val sentenceTextView = parentLayout.findViewById<TextView>(R.id.sentenceTextView)
    private val verticalGuideline = parentLayout.findViewById<Guideline>(R.id.verticalGuideline)
    private val horizontalGuideline = parentLayout.findViewById<Guideline>(R.id.horizontalGuideline)

    /**
     * Success needs playback to have ended at least once since the last bind; starting the video
     * and pausing halfway still yields fail.
     */
    override fun getAnswer(): Answer<Any> = if (isVideoFinished) {
        Answer.success(content.slideId)
    } else {
        Answer.fail(content.slideId)
    }

    override fun getSlideLifecycleListener(): SlideLifecycleListener {
        // Each call builds a new listener object, but all of them act on the same player.
        return object : SlideLifecycleListener {
            override fun onSlidePause() {
                videoPlayer.pause()
            }

            override fun onDestroy() {
                videoPlayer.release()
            }
        }
    }

    override fun isContentValidationBroken(): Boolean {
        return VideoSentenceContentValidator(content).isValidationBroken()
    }

    /**
     * Content is bound before the listeners are attached, so the player listener is set on a
     * player that already holds this video.
     */
    override fun bindSlide() {
        bindContent(content)
        initListeners()
    }

    override fun isInFullScreenState(): Boolean {
        return isFullScreen
    }

    override fun enterFullScreen() {
        enterFullScreenState()
    }

    override fun exitFullScreen() {
        // Restores the side-by-side or stacked layout, which also clears isFullScreen, shows the
        // sentence again and swaps the icon back.
        setLayoutStable()
    }


    override fun setFullScreenRequestListener(listener: FullScreenRequestListener) {
        this.fullScreenListener = listener
    }


    private fun initListeners() {
        playButtonBig.setOnClickListener {
            // The big button hides and disables itself, so it can start playback only once per
            // bind; after that the controller layout takes over.
            playButtonBig.visibility = View.GONE
            playButtonBig.isEnabled = false
            playerControllerLayout.visibility = View.VISIBLE
            videoPlayer.play()
        }
        replayButton.setOnClickListener {
            videoPlayer.restart()
        }
        fullScreenButton.setOnClickListener {
            // The flag is flipped first so the request carries the new state: false becomes true
            // and true is sent.
            isFullScreen = !isFullScreen
            fullScreenListener?.onFullScreenRequest(isFullScreen)
        }
        videoPlayer.setListener(object : SlideVideoPlayer.PlayerListener {
            // When the video ends, full screen is left by request and completion is recorded,
            // which turns getAnswer into success.
            override fun onStateEnded() {
                isFullScreen = false
                fullScreenListener?.onFullScreenRequest(false)
                if (!isVideoFinished) {
                    isVideoFinished = true
                }
            }
        })
    }

    private fun bindContent(content: VideoSentenceContent) {
        // Resets the state so a rebind starts again from the unplayed view with the big play
        // button.
        isVideoFinished = false
        playerControllerLayout.visibility = View.GONE
        playButtonBig.visibility = View.VISIBLE
        playButtonBig.isEnabled = true

        sentenceTextView.text = content.sentence

        videoPlayer.with(singleVideo,content.video)
        singleVideo.useController = true
        setLayoutStable()
    }

    private fun setLayoutStable() {
        isFullScreen = false
        sentenceTextView.visibility = View.VISIBLE
        fullScreenButton.setImageResource(R.drawable.consumer_kit_ic_fullscreen_video)

        // Cloning keeps the current constraints, so only the connections set below change; others,
        // such as those set by enterFullScreenState, keep their previous values.
        val constraintSet = ConstraintSet()
        constraintSet.clone(parentLayout)

        // With "TEXT_TO_RIGHT" the video ends at the vertical guideline and the sentence starts
        // there from the top; any other value stacks them, with the video above the horizontal
        // guideline and the sentence below it.
        if (content.properties.layout == "TEXT_TO_RIGHT") {
            constraintSet.connect(
                singleVideo.id,
                ConstraintSet.END,
                verticalGuideline.id,
                ConstraintSet.END
            )

            constraintSet.connect(
                sentenceTextView.id,
                ConstraintSet.TOP,
                parentLayout.id,
                ConstraintSet.TOP
            )
            constraintSet.connect(
                sentenceTextView.id,
                ConstraintSet.START,
                verticalGuideline.id,
                ConstraintSet.START
            )
        } else {
            constraintSet.connect(
                singleVideo.id,
                ConstraintSet.END,
                parentLayout.id,
                ConstraintSet.END
            )

            constraintSet.connect(
                singleVideo.id,
                ConstraintSet.BOTTOM,
                horizontalGuideline.id,
                ConstraintSet.BOTTOM
            )

            constraintSet.connect(
                sentenceTextView.id,
                ConstraintSet.TOP,
                horizontalGuideline.id,
                ConstraintSet.TOP
            )

            constraintSet.connect(
                sentenceTextView.id,
                ConstraintSet.START,
                parentLayout.id,
                ConstraintSet.START
            )
        }

        constraintSet.applyTo(parentLayout)
    }

    private fun enterFullScreenState() {
        // All four video edges are pinned to the parent so the video fills the layout while the
        // sentence is hidden.
        val constraintSet = ConstraintSet()
        constraintSet.clone(parentLayout)

        constraintSet.connect(
            singleVideo.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START
        )
        constraintSet.connect(
            singleVideo.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP
        )

        constraintSet.connect(
            singleVideo.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )
        constraintSet.connect(
            singleVideo.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM
        )

        constraintSet.applyTo(parentLayout)
        sentenceTextView.visibility = View.GONE
        fullScreenButton.setImageResource(R.drawable.consumer_kit_ic_fullscreen_exit_video)
    }

}
