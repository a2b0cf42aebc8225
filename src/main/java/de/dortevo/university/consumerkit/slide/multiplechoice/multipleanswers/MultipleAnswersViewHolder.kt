/*
 * Shows a multiple-answer question slide beside a text, image or video panel and reports which
 * answers the user picked. bindSlide must run first: it inflates the layout for the slide's layout
 * string and creates the question layout that getAnswer, showAnswerResults and the full-screen
 * methods rely on. A vertical guideline splits the panel from the answers. For video slides, the
 * full-screen button and the end of playback flip isFullScreen and ask the host listener. The host
 * then calls enterFullScreen or exitFullScreen, which re-constrain the video and hide or show the
 * answers.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.multipleanswers

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.res.ResourcesCompat

import com.google.android.exoplayer2.ui.PlayerView

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.FullScreenRequestListener
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.FullScreenSlide
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.VideoRepeatSlide
import de.dortevo.university.consumerkit.slide.common.SelectableAnswerData
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.multiplechoice.QuestionMultipleChoiceLayout
import de.dortevo.university.consumerkit.util.Color
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.util.media.SlideVideoPlayer
import de.dortevo.university.consumerkit.util.media.SlideVideoPlayerImpl
import de.dortevo.university.consumerkit.validation.ContainsItemsValidation

import java.util.Date

internal class MultipleAnswersViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: MultipleAnswersContent
) : BaseViewHolder<MultipleAnswersContent, List<Long>>, ShowAnswerSlide, FullScreenSlide,
    VideoRepeatSlide {

    private val context: Context = parentLayout.context
    /**
     * Lazy, so a player is only created for slides that touch it: bindVideo on a video slide, or
     * onRepeatVideo.
     */
    private val videoPlayer: SlideVideoPlayer by lazy { SlideVideoPlayerImpl(context) }
    /**
     * Set in bindSlide; any earlier call to getAnswer, showAnswerResults or the full-screen
     * methods throws.
     */
    private lateinit var questionMultipleChoiceLayout: QuestionMultipleChoiceLayout

    /**
     * Stays null on non-video slides, which turns enterFullScreen and setVideoLayoutStable into
     * no-ops.
     */
    private var contentVideo: PlayerView? = null
    private var fullScreenButton: ImageView? = null

    private var fullScreenListener: FullScreenRequestListener? = null
    private var isFullScreen: Boolean = false

    override val interactiveSlideHelper: InteractiveSlideHelper = InteractiveSlideHelper()

    override fun getAnswer(): Answer<List<Long>> {
            // The correct ids come from the content's own isSelected flags, not from the user's
            // taps.
            val correctAnswersIds = content.answers.filter(SelectableAnswerData::isSelected).map(
                SelectableAnswerData::id)
            // Selected choices are texts, so each is mapped back to an id by matching answer text;
            // texts with no match are dropped, and equal texts resolve to the first answer.
            // Example: answers A(1, selected), B(2), C(3, selected) and taps on "A" and "C" give
            // user ids [1, 3] against correct ids [1, 3].
            val userAnswersIds = questionMultipleChoiceLayout.selectedChoice
                .filter { content.answers.any { answer -> answer.text == it } }
                .map { item -> content.answers.first { it.text == item }.id }

            // Timestamped with the current time at the moment getAnswer is called.
            return Answer(
                content.slideId,
                userAnswersIds,
                Date(),
                ContainsItemsValidation(correctAnswersIds, userAnswersIds).isAnswerValid()
            )
        }

    override fun showAnswerResults() {
        questionMultipleChoiceLayout.showAnswerResult()
        interactiveSlideHelper.showFeedbackImage(
            content.feedbackImage,
            R.id.verticalGuideline,
            parentLayout
        )
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun isContentValidationBroken(): Boolean =
        MultipleAnswersContentValidator(content).isValidationBroken()

    override fun isInFullScreenState(): Boolean = isFullScreen

    /**
     * Pins the video to all four parent edges so it covers the answers, which are then hidden.
     * isFullScreen is not set here; the click and end-of-video handlers set it before asking the
     * listener.
     */
    override fun enterFullScreen() {
        if (contentVideo != null) {
            val set = ConstraintSet()
            set.clone(parentLayout)
            set.connect(contentVideo!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            set.connect(contentVideo!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            set.connect(contentVideo!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            set.connect(contentVideo!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            set.applyTo(parentLayout)
            questionMultipleChoiceLayout.updateVisibility(false)
            fullScreenButton?.setImageResource(R.drawable.consumer_kit_ic_fullscreen_exit_video)
        }
    }

    /**
     * Returns the video to the area left of the guideline and shows the answers again;
     * setVideoLayoutStable also clears isFullScreen and restores the enter icon.
     */
    override fun exitFullScreen() {
        setVideoLayoutStable()
        questionMultipleChoiceLayout.updateVisibility(true)
    }

    override fun setFullScreenRequestListener(listener: FullScreenRequestListener) {
        fullScreenListener = listener
    }

    override fun onRepeatVideo() {
        videoPlayer.restart()
    }

    override fun bindSlide() {
        // Inflation must come first so the findViewById calls below and in the bind helpers find
        // the views.
        inflateLayout(content.properties)
        questionMultipleChoiceLayout = QuestionMultipleChoiceLayout(parentLayout, interactiveSlideHelper).apply {
            setStartId(R.id.verticalGuideline)
        }
        // Answers are shuffled on every bind, so their order differs between binds; getAnswer
        // matches by text, not by position.
        questionMultipleChoiceLayout.bindData(content.sentence, content.answers.shuffled())
        // Any layout string other than these three falls back to the text variant, matching
        // inflateLayout's choice.
        when (content.properties.layout) {
            "WITH_VIDEO" -> {
                bindVideo(content)
            }
            "WITH_IMAGE_NARROW",
            "WITH_IMAGE_WIDE" -> bindImage(content)
            else -> bindText(content)
        }
    }

    private fun inflateLayout(slideProperties: SlideProperties) {
        val layout = when (slideProperties.layout) {
            "WITH_IMAGE_WIDE", "WITH_IMAGE_NARROW" -> R.layout.consumer_kit_multiple_answers_image_landscape
            "WITH_VIDEO" -> R.layout.consumer_kit_multiple_answers_video_landscape
            else -> R.layout.consumer_kit_multiple_answers_text_landscape
        }

        // The non-null parent makes the inflated views children of parentLayout.
        ConstraintLayout.inflate(context, layout, parentLayout)
    }

    private fun bindImage(content: MultipleAnswersContent) {
        val guideline = parentLayout.findViewById<Guideline>(R.id.verticalGuideline)
        // The guideline's percent sets how much width the image panel takes; the else branch uses
        // the narrow value.
        val widthPercent: Float = when (content.properties.layout) {
            "WITH_IMAGE_NARROW" -> ResourcesCompat.getFloat(
                context.resources,
                R.dimen.consumer_kit_width_percent_narrow
            )
            "WITH_IMAGE_WIDE" -> ResourcesCompat.getFloat(
                context.resources,
                R.dimen.consumer_kit_width_percent_wide
            )
            else -> ResourcesCompat.getFloat(
                context.resources,
                R.dimen.consumer_kit_width_percent_narrow
            )
        }
        // Layout params are reassigned so the changed guidePercent takes effect.
        val params = guideline.layoutParams as ConstraintLayout.LayoutParams
        params.guidePercent = widthPercent
        guideline.layoutParams = params
        content.image?.let {
            Image.loadTo(it, parentLayout.findViewById(R.id.contentImage))
        }
    }

    private fun bindVideo(content: MultipleAnswersContent) {
        fullScreenButton = parentLayout.findViewById(R.id.fullScreenButton)
        contentVideo = parentLayout.findViewById(R.id.contentVideo)
        val playerControllerLayout =
            parentLayout.findViewById<ConstraintLayout>(R.id.playerControllerLayout)

        // The controller layout stays hidden unless a video is present; startVideoFirstTime shows
        // it.
        playerControllerLayout.visibility = View.GONE

        contentVideo!!.useController = true
        // Applies the split-screen constraints and the non-full-screen icon before anything plays.
        setVideoLayoutStable()

        // Listeners are attached before the player gets its media, so the end of the first
        // playback is already handled.
        initVideoListeners()

        // With no video, no media is attached and play is never called.
        content.video?.let {
            videoPlayer.with(contentVideo!!, it)
            startVideoFirstTime(playerControllerLayout)
        }
    }

    private fun bindText(content: MultipleAnswersContent) {
        content.text?.let {
            val textView = parentLayout.findViewById<TextView>(R.id.contentText)
            Text.setText(it, textView)
        }
        content.backgroundColor?.let {
            parentLayout.findViewById<ImageView>(R.id.backgroundImageView)
                .setBackgroundColor(Color.forBackground(it))
        }
    }

    /**
     * Used both on bind and on exit from full screen, so it resets the flag and icon as well as
     * the constraints.
     */
    private fun setVideoLayoutStable() {
        if (contentVideo == null) {
            return
        }
        isFullScreen = false
        fullScreenButton?.setImageResource(R.drawable.consumer_kit_ic_fullscreen_video)

        val set = ConstraintSet()
        set.clone(parentLayout)
        set.connect(contentVideo!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        set.connect(contentVideo!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        // The video's end is tied to the guideline instead of the parent, keeping the answers
        // visible to its right.
        set.connect(contentVideo!!.id, ConstraintSet.END, R.id.verticalGuideline, ConstraintSet.END)
        set.connect(contentVideo!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        set.applyTo(parentLayout)
    }

    private fun initVideoListeners() {
        val replayButton = parentLayout.findViewById<ImageView>(R.id.replayButton)

        replayButton.setOnClickListener { videoPlayer.restart() }

        // The flag is toggled first and the new state is sent to the host, which is expected to
        // call enterFullScreen or exitFullScreen.
        fullScreenButton?.setOnClickListener {
            isFullScreen = !isFullScreen
            fullScreenListener?.onFullScreenRequest(isFullScreen)
        }

        videoPlayer.setListener(object : SlideVideoPlayer.PlayerListener {
            // When playback ends, the slide asks to leave full screen even if it was not in it.
            override fun onStateEnded() {
                isFullScreen = false
                fullScreenListener?.onFullScreenRequest(isFullScreen)
            }
        })
    }

    private fun startVideoFirstTime(playerControllerLayout: ConstraintLayout) {
        playerControllerLayout.visibility = View.VISIBLE
        // post defers play to a later pass of the view's message queue, after the current binding
        // work has run.
        contentVideo!!.post {
            videoPlayer.play()
        }
    }
}
