/*
 * Runs a complete-the-sentence slide. bindSlide inflates one of three layouts based on the layout
 * string, fills the text, image or video area, and builds a multiple-choice question. The choices
 * are the additional terms plus the correct answer, shuffled. The correct answer is converted once
 * into userFriendlyAnswer during binding, and both the choice list and getAnswer's validation use
 * it, so bindSlide must run before getAnswer or showAnswerResults. For video layouts the player
 * view sits between the parent's start edge and the vertical guideline, or fills the whole parent
 * in full screen, and isFullScreen records which.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.completesentence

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
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.StringListValidation

import java.util.Date

internal class CompleteSentenceViewHolder(private val parentLayout:
                                          ConstraintLayout, override val content: CompleteSentenceContent) :
        BaseViewHolder<CompleteSentenceContent, List<String>>, ShowAnswerSlide, FullScreenSlide, VideoRepeatSlide {

    private val context: Context = parentLayout.context
    /**
     * Assigned in bindSlide; any earlier access throws UninitializedPropertyAccessException.
     */
    private lateinit var questionMultipleChoiceLayout: QuestionMultipleChoiceLayout
    override val interactiveSlideHelper: InteractiveSlideHelper = InteractiveSlideHelper()

    /**
     * The answer after Text.replaceColumnWithComma, set in bindSlide; it is both the correct
     * choice shown and the single required term when validating.
     */
    private lateinit var userFriendlyAnswer: String

    /**
     * Created on first access; the pause and destroy callbacks also touch it, so a player is
     * created then even on non-video slides.
     */
    private val videoPlayer: SlideVideoPlayer by lazy { SlideVideoPlayerImpl(context) }
    private var contentVideo: PlayerView? = null
    private var fullScreenButton: ImageView? = null
    private var fullScreenListener: FullScreenRequestListener? = null
    /**
     * Set true only by the fullscreen button toggle; playback end and setVideoLayoutStable set it
     * back to false.
     */
    private var isFullScreen = false

    /**
     * The question text is swapped for its answered form only when the question is non-blank; the
     * feedback image is placed relative to the vertical guideline.
     */
    override fun showAnswerResults() {
        questionMultipleChoiceLayout.showAnswerResult()
        content.question?.takeIf { it.isNotBlank() }?.let {
            questionMultipleChoiceLayout.updateQuestion(Text.questionAfterAnswered(content.question, content.answer))
        }
        interactiveSlideHelper.showFeedbackImage(
            content.feedbackImage,
            R.id.verticalGuideline,
            parentLayout
        )
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun isContentValidationBroken(): Boolean = CompleteSentenceContentValidator(content).isValidationBroken()

    /**
     * The required terms list holds exactly one entry, the converted answer; the timestamp is
     * taken when this is called, not when the choice was made.
     */
    override fun getAnswer(): Answer<List<String>> {
            val answerRequiredTerms = listOf(userFriendlyAnswer)
            val selectedChoice = questionMultipleChoiceLayout.selectedChoice
            val validation = StringListValidation(answerRequiredTerms, selectedChoice)
            return Answer(content.slideId, selectedChoice, Date(), validation.isAnswerValid())
        }

    override fun getSlideLifecycleListener() = object : SlideLifecycleListener {

            // Adds nothing beyond the interface default; playback is not resumed here.
            override fun onSlideResume() {
                super.onSlideResume()
            }

            override fun onSlidePause() {
                videoPlayer.pause()
            }

            override fun onDestroy() {
                videoPlayer.release()
            }
        }

    /**
     * Inflation comes first so the layout's views, including the vertical guideline, exist in
     * parentLayout before anything looks them up; userFriendlyAnswer must be set before
     * bindQuestion adds it as the correct choice.
     */
    override fun bindSlide() {
        inflateLayout(content.properties)
        questionMultipleChoiceLayout = QuestionMultipleChoiceLayout(parentLayout, interactiveSlideHelper)
        questionMultipleChoiceLayout.setStartId(R.id.verticalGuideline)
        userFriendlyAnswer = Text.replaceColumnWithComma(content.answer)
        // Any layout other than WITH_TEXT or WITH_VIDEO, including WITH_IMAGE_NARROW and unknown
        // values, is bound as an image, which matches the fallback in inflateLayout.
        when {
            content.properties.layout == "WITH_TEXT" -> bindTextView(content)
            content.properties.layout == "WITH_VIDEO" -> bindVideo(content)
            else -> bindImageView(content)
        }

        bindQuestion(content)
    }

    override fun isInFullScreenState() = isFullScreen

    /**
     * Does nothing when no video view was bound. It pins all four sides of the video to the parent
     * and hides the question, but it does not set isFullScreen itself; the button click toggles
     * that before requesting.
     */
    override fun enterFullScreen() {
        contentVideo?.let {
            val updateParams = ConstraintSet().run {
                clone(parentLayout)
                connect(contentVideo!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                connect(contentVideo!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(contentVideo!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                connect(contentVideo!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                this
            }
            updateParams.applyTo(parentLayout)
            questionMultipleChoiceLayout.updateVisibility(false)
            fullScreenButton?.run { setImageResource(R.drawable.consumer_kit_ic_fullscreen_exit_video) }
        }
    }

    /**
     * setVideoLayoutStable returns early on non-video slides, but the question is made visible in
     * every case.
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

    private fun inflateLayout(slideProperties: SlideProperties) {
        if (slideProperties.layout == "WITH_TEXT") {
            ConstraintLayout.inflate(context, R.layout.consumer_kit_complete_sentence_text, parentLayout)
        } else if (slideProperties.layout == "WITH_VIDEO") {
            ConstraintLayout.inflate(context, R.layout.consumer_kit_complete_sentence_video, parentLayout)
        } else {
            ConstraintLayout.inflate(context, R.layout.consumer_kit_complete_sentence_image, parentLayout)
        }
    }

    /**
     * The controller overlay starts hidden and becomes visible only if content.video is present,
     * so a video layout without a video keeps it gone.
     */
    private fun bindVideo(content: CompleteSentenceContent) {
        fullScreenButton = parentLayout.findViewById(R.id.fullScreenButton)
        contentVideo = parentLayout.findViewById(R.id.contentVideo)
        val playerControllerLayout = parentLayout.findViewById<ConstraintLayout>(R.id.playerControllerLayout)
        playerControllerLayout.visibility = View.GONE
        contentVideo!!.useController = true

        setVideoLayoutStable()
        initVideoListeners()

        content.video?.let {
            videoPlayer.with(contentVideo!!, it)
            startVideoFirstTime(playerControllerLayout)
        }
    }

    private fun initVideoListeners() {
        (parentLayout.findViewById(R.id.replayButton) as ImageView).setOnClickListener {
            videoPlayer.restart()
        }
        fullScreenButton?.setOnClickListener {
            // Only flips the flag and reports the new state; this handler itself never resizes the
            // view.
            isFullScreen = !isFullScreen
            fullScreenListener?.onFullScreenRequest(isFullScreen)
        }

        videoPlayer.setListener(object : SlideVideoPlayer.PlayerListener {
            // When playback finishes, a return to normal size is always requested, even if the
            // slide was not in full screen.
            override fun onStateEnded() {
                isFullScreen = false
                fullScreenListener?.onFullScreenRequest(isFullScreen)
            }
        })
    }

    private fun startVideoFirstTime(playerControllerLayout: ConstraintLayout) {
        playerControllerLayout.visibility = View.VISIBLE
        // Posting defers play() to a later message on the view's UI thread, after the current
        // binding work has finished.
        contentVideo!!.post { videoPlayer.play() }
    }

    private fun bindImageView(content: CompleteSentenceContent) {
        val verticalGuideline = parentLayout.findViewById<Guideline>(R.id.verticalGuideline)
        // The guideline's percent comes from the narrow dimension only for WITH_IMAGE_NARROW;
        // every other image layout uses the wide one, and this sets how much width the image side
        // gets.
        val widthPercent: Float = if (content.properties.layout == "WITH_IMAGE_NARROW") ResourcesCompat
                .getFloat(context.resources, R.dimen.consumer_kit_width_percent_narrow) else ResourcesCompat
                .getFloat(context.resources, R.dimen.consumer_kit_width_percent_wide)
        val params = verticalGuideline.layoutParams as ConstraintLayout.LayoutParams
        params.guidePercent = widthPercent
        verticalGuideline.layoutParams = params
        val contentImageView = parentLayout.findViewById<ImageView>(R.id.contentImage)
        content.image?.let { Image.loadTo(it, contentImageView) }
    }

    private fun bindTextView(content: CompleteSentenceContent) {
        // Text and background colour are each optional; when one is null, its view keeps whatever
        // the inflated layout defines.
        content.text?.let {
            val contentTextView: TextView = parentLayout.findViewById(R.id.contentText)
            Text.setText(it, contentTextView)
        }
        content.backgroundColor?.let {
            parentLayout.findViewById<ImageView>(R.id.backgroundImageView)
                    .setBackgroundColor(Color.forBackground(it))
        }

    }

    /**
     * Each additional term goes through the same comma conversion as the answer, and only the real
     * answer is flagged true. For example, additional terms ["x", "y"] give three shuffled choices
     * with exactly one marked correct.
     */
    private fun bindQuestion(content: CompleteSentenceContent) {
        val questionText = Text.questionBuild(content.question, content.answer)

        //select answer needs to be shuffled with the wrong answers
        val allAnswers = content.additionalTerms
                .map { Text.replaceColumnWithComma(it) }
                .map { SelectableAnswerData(-1L, false, it) }
                .plus(SelectableAnswerData(-1L, true, userFriendlyAnswer)).shuffled()
        questionMultipleChoiceLayout.bindData(questionText, allAnswers)

    }

    private fun setVideoLayoutStable() {
        // On non-video slides this returns before touching isFullScreen or the button icon.
        contentVideo ?: return
        isFullScreen = false
        fullScreenButton?.setImageResource(R.drawable.consumer_kit_ic_fullscreen_video)
        val updateParams: ConstraintSet = ConstraintSet().run {
            clone(parentLayout)
            connect(contentVideo!!.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(contentVideo!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            // Anchoring the end to the guideline keeps the video within the same share of the
            // width that the guideline sets for the content area.
            connect(contentVideo!!.id, ConstraintSet.END, R.id.verticalGuideline, ConstraintSet.END)
            connect(contentVideo!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            this
        }
        updateParams.applyTo(parentLayout)
    }
}
