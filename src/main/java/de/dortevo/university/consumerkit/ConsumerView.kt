/*
 * ConsumerView is a ConstraintLayout that plays a slideshow described by InputData. bind validates
 * the data, orders or samples the slides, picks a navigation controller by progression type and
 * shows the start slide. Navigation callbacks and view-holder listeners call the onAction methods,
 * which save the shown slide's answer, update the repeat list, tear the slide down and select the
 * next index. Past the last index, outputData is built and handed to the finish listener, whose
 * result can show a finish slide. selectedSlideIndex, selectedViewHolder and answerList are shared
 * by these steps, and the host must forward onResume, onPause and onBackPressed.
 */
package de.dortevo.university.consumerkit

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.NotAnswerable
import de.dortevo.university.consumerkit.consumer.ConsumerAudioController
import de.dortevo.university.consumerkit.consumer.FullScreenRequestListener
import de.dortevo.university.consumerkit.consumer.NavigationVisibilityListener
import de.dortevo.university.consumerkit.consumer.OnAnswerCheckedListener
import de.dortevo.university.consumerkit.consumer.OnCheckAnswerStateChangedListener
import de.dortevo.university.consumerkit.consumer.OnNextListener
import de.dortevo.university.consumerkit.consumer.ScoreFeedbackAudio
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.consumer.SlideListData
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.markup.Markup
import de.dortevo.university.consumerkit.output.OnSlideshowFinishListener
import de.dortevo.university.consumerkit.output.OutputData
import de.dortevo.university.consumerkit.output.OutputHelper
import de.dortevo.university.consumerkit.output.SlideshowScoreResult
import de.dortevo.university.consumerkit.slide.FullScreenSlide
import de.dortevo.university.consumerkit.slide.NextSlide
import de.dortevo.university.consumerkit.slide.RepeatSlide
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.SlideSelector
import de.dortevo.university.consumerkit.slide.UpdateNavigationSlide
import de.dortevo.university.consumerkit.slide.VideoRepeatSlide
import de.dortevo.university.consumerkit.slide.common.SlideDebugData
import de.dortevo.university.consumerkit.slide.finishslide.FinishSlideViewHolder
import de.dortevo.university.consumerkit.slide.game.memory.MemoryGameViewHolder
import de.dortevo.university.consumerkit.slide.nointeraction.videoonly.VideoOnlyViewHolder
import de.dortevo.university.consumerkit.slidenavigation.FlashCardNavigation
import de.dortevo.university.consumerkit.slidenavigation.InteractiveSlideNavigation
import de.dortevo.university.consumerkit.slidenavigation.NavigationController
import de.dortevo.university.consumerkit.slidenavigation.PresentationSlideNavigation
import de.dortevo.university.consumerkit.slidenavigation.QuizSlideNavigation
import de.dortevo.university.consumerkit.slidenavigation.SelfSlideNavigation
import de.dortevo.university.consumerkit.slidenavigation.model.FlashCardNavigationData
import de.dortevo.university.consumerkit.slidenavigation.model.InteractiveNavigationData
import de.dortevo.university.consumerkit.slidenavigation.model.NavigationData
import de.dortevo.university.consumerkit.slidenavigation.model.PresentationNavigationData
import de.dortevo.university.consumerkit.slidenavigation.model.QuizNavigationData
import de.dortevo.university.consumerkit.slidenavigation.model.SelfNavigationData
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleHandler
import de.dortevo.university.consumerkit.validation.checkConsumerData
import java.util.Date

class ConsumerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * When this is null, finishing still removes all views but no finish slide is shown.
     */
    private var onSlideshowFinishListener: OnSlideshowFinishListener? = null
    private var onCloseViewListener: OnCloseViewListener? = null

    /**
     * Null when the context is not an Activity; every window and volume call below is then
     * skipped.
     */
    private val hostActivity: Activity?
        get() = context as? Activity

    /**
     * Assigned only after bind passes validation. outputData, selectSlide and the navigation
     * factories read it, so using them before a successful bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var inputData: InputData
    /**
     * Replaced on each initNavigation and null until the first successful bind; selectSlide picks
     * the navigation data type by its runtime class.
     */
    internal var navigationController: NavigationController<out NavigationData>? = null
    private var finishViewHolder: FinishSlideViewHolder? = null

    private lateinit var startTime: Date

    /**
     * Index into slideListData's merged list, the same list measured by mergedListSize and read by
     * getSlideForIndex.
     */
    private var selectedSlideIndex = 0
    private lateinit var slideSelector: SlideSelector
    /**
     * Null between removeShownSlide and the next selectSlide, so every listener reading it must
     * handle null.
     */
    internal var selectedViewHolder: BaseViewHolder<out BaseContent, *>? = null
    private var scoreFeedbackAudios: List<ScoreFeedbackAudio>? = null

    private lateinit var slideListData: SlideListData
    /**
     * Re-created by initLayout on reset, because removeAllViews detaches the previous instance.
     */
    private lateinit var slideLayout: ConstraintLayout // is initialized during initLayout

    /**
     * Holds at most one answer per slideId, as kept by saveSelectedSlideAnswer.
     */
    private val answerList: MutableList<Answer<*>> by lazy { mutableListOf<Answer<*>>() }
    internal val audioController: ConsumerAudioController by lazy { ConsumerAudioController(context) }
    private val slideLifecycleHandler: SlideLifecycleHandler by lazy { SlideLifecycleHandler() }

    /**
     * Computed on every read: NotAnswerable answers are dropped and the output format follows the
     * progression type. It needs both inputData and startTime, so it is only valid after bind.
     */
    val outputData: OutputData
        get() {
            val slideAnswerList = answerList.filter { it.answer !is NotAnswerable }
            val outputHelper = OutputHelper(slideAnswerList, inputData)

            return when (inputData.progression.type) {
                "PRESENTATION" -> outputHelper.getPresentationOutput(startTime)
                "QUIZ" -> outputHelper.getQuizOutput(startTime)
                else -> outputHelper.getDefaultOutput(startTime)
            }
        }

    /**
     * Given to view holders that drive their own progress. In QUIZ it plays the right or wrong
     * sound before advancing, and a missing answer counts as wrong.
     */
    private val onNextSlideListener by lazy {
        object : OnNextListener {
            override fun onNextSlide() {
                if (inputData.progression.type == "QUIZ") {
                    audioController.playAnswerResult(selectedViewHolder?.getAnswer()?.isCorrect ?: false)
                }
                onActionNextSlide()
            }
        }
    }

    /**
     * Switches the interactive bar to its next-slide state; with any other controller only the
     * optional result sound plays.
     */
    private val onAnswerCheckedListener: OnAnswerCheckedListener by lazy {
        object : OnAnswerCheckedListener {
            override fun answerChecked(playAudioResult: Boolean) {
                (navigationController as? InteractiveSlideNavigation)
                    ?.updateCheckAnswerState(InteractiveSlideNavigation.STATE_NEXT_SLIDE)

                if (playAudioResult) {
                    audioController.playAnswerResult(selectedViewHolder?.getAnswer()?.isCorrect ?: false)
                }
            }
        }
    }

    /**
     * Maps the slide's boolean onto the enabled or disabled check-answer state of
     * InteractiveSlideNavigation and ignores other controllers.
     */
    private val checkAnswerStateListener: OnCheckAnswerStateChangedListener by lazy {
        object : OnCheckAnswerStateChangedListener {
            override fun onStateChanged(isAnswerCheckEnabled: Boolean) {
                (navigationController as? InteractiveSlideNavigation)?.updateCheckAnswerState(
                    if (isAnswerCheckEnabled) InteractiveSlideNavigation.STATE_ANSWER_CHECK_ENABLED
                    else InteractiveSlideNavigation.STATE_ANSWER_CHECK_DISABLED
                )
            }
        }
    }

    /**
     * Only a request to show has an effect, and only on FlashCardNavigation; a hide request is
     * ignored.
     */
    private val navigationVisibilityListener: NavigationVisibilityListener by lazy {
        object : NavigationVisibilityListener {
            override fun updateVisibility(isVisible: Boolean) {
                if (isVisible) {
                    (navigationController as? FlashCardNavigation)?.showController()
                }
            }
        }
    }
    /**
     * Created eagerly and handed to each FullScreenSlide in bindSlideView, so full-screen toggles
     * go through enterFullScreen and exitFullScreen.
     */
    private val fullScreenRequestListener = object : FullScreenRequestListener {
        override fun onFullScreenRequest(fullScreen: Boolean) {
            if (fullScreen) enterFullScreen() else exitFullScreen()
        }
    }

    /**
     * The slide container must exist and be attached before bind, because initNavigation refuses
     * to run when slideLayout has no parent.
     */
    init {
        initLayout()
    }

    /**
     * Resources are released before the superclass detaches, while the view hierarchy and host
     * window are still reachable.
     */
    override fun onDetachedFromWindow() {
        destroy()
        super.onDetachedFromWindow()
    }

    /**
     * While the consumer is shown, the hardware volume keys adjust the music stream used for slide
     * audio.
     */
    fun onResume() {
        hostActivity?.volumeControlStream = AudioManager.STREAM_MUSIC
        slideLifecycleHandler.onSlideResume()
    }

    /**
     * Audio is stopped outright rather than paused, and any full-screen mode is left so the host
     * regains normal system bars.
     */
    fun onPause() {
        hostActivity?.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
        audioController.destroy()
        slideLifecycleHandler.onSlidePause()
        exitFullScreen()
    }

    /**
     * return true if fullscreen is released
     * */
    fun onBackPressed(): Boolean {
        // A true result means back was consumed by leaving full screen, so the host should not
        // handle it further.
        val fullScreenState = (selectedViewHolder as? FullScreenSlide)?.isInFullScreenState() ?: false

        if (fullScreenState) {
            exitFullScreen()
        }

        return fullScreenState
    }

    /**
     * Teardown order is markup, audio, navigation, then slide lifecycle. Views are removed next,
     * and the logger is released last.
     */
    fun destroy() {
        Markup.release()
        audioController.destroy()
        navigationController?.onDestroy()
        slideLifecycleHandler.onDestroy()

        removeAllViews()
        // Runs after the views are gone, so mainly the window's system UI flags and the navigation
        // controller are restored here.
        exitFullScreen()

        ConsumerLog.release()
    }

    fun setResponseListener(onSlideshowFinishListener: OnSlideshowFinishListener) {
        this.onSlideshowFinishListener = onSlideshowFinishListener
    }

    fun setOnCloseViewListener(listener: OnCloseViewListener) {
        onCloseViewListener = listener
    }

    /**
     * @param consumerException the RuntimeException that occurred
     */
    fun setExceptionListener(errorListener: ((consumerException: RuntimeException) -> Unit)?) {
        ConsumerLog.setExceptionListener(errorListener)
    }

    @Deprecated(
        "Use 'setExceptionListener(errorListener)' function instead.",
        ReplaceWith("setExceptionListener(errorListener)")
    )
    fun setErrorListener(messageLogListener: ((messageLog: String) -> Unit)?) {
        // A null exception message reaches the old listener as an empty string.
        setExceptionListener { exception -> messageLogListener?.invoke(exception.message.orEmpty()) }
    }

    @Deprecated(
        "Use 'setInfoListener(infoListener)' function instead.",
        ReplaceWith("setInfoListener(infoListener)")
    )
    fun setMessageLogListener(messageLogListener: ((messageLog: String) -> Unit)?) {
        setInfoListener(messageLogListener)
    }

    /**
     * @param messageLog log that contains a short message
     */
    fun setInfoListener(infoListener: ((messageLog: String) -> Unit)?) {
        ConsumerLog.setInfoListener(infoListener)
    }

    /**
     * startFromSlide indexes the prepared slide list, and outputData lets a resumed session keep
     * its original start time. On invalid data an error TextView is added and the method returns,
     * leaving any earlier binding untouched.
     */
    fun bind(inputData: InputData, startFromSlide: Int = 0, outputData: OutputData? = null) {
        ConsumerLog.attachSlideShowInfo(inputData.slideshowId, inputData.contentUnitId)
        val invalidMessage = checkConsumerData(inputData, startFromSlide, outputData)

        // checkConsumerData reports success with a blank message; any text is both shown and
        // logged.
        if (invalidMessage.isNotBlank()) {
            addView(TextView(context).apply {
                text = invalidMessage
            })
            ConsumerLog.e(invalidMessage, "SLIDE_DATA_NOT_VALID")
            return
        }
        this.inputData = inputData
        selectedSlideIndex = startFromSlide

        // SUBJECT_TEST takes a random sample: with 12 slides and slidesCount 5, five shuffled
        // slides are used. A count above the list size keeps all slides, since take stops at the
        // end.
        slideListData = if (inputData.progression.type == "SUBJECT_TEST") {
            val chosenSlideCount = inputData.slideShowProperties?.slidesCount ?: inputData.slideList.size
            SlideListData(inputData.slideList.shuffled().take(chosenSlideCount))
        } else {
            // All other types play in ascending order, and slides with equal order keep their
            // input order because sortedBy is stable.
            SlideListData(inputData.slideList.sortedBy { it.order })
        }

        startTime = outputData?.startedAt ?: Date()

        // The language is set before navigation and the first slide are created, so both are built
        // after it changes.
        Configuration.language = inputData.language
        initNavigation()

        // An out-of-range start index is only logged by selectSlide, which leaves the container
        // empty.
        selectSlide(selectedSlideIndex)

        setSoftInputMode()
    }

    /**
     * The teardown steps run even without a prior bind. Only the state rebuild is guarded by the
     * inputData check.
     */
    fun reset() {
        navigationController?.onDestroy()
        slideLifecycleHandler.reset()
        audioController.destroy()

        if (!::inputData.isInitialized) {
            ConsumerLog.e("${javaClass.simpleName}:reset can't be called without successful bind ")
            return
        }

        // Answers, repeats and the timer all restart, so the next outputData covers only the new
        // run.
        answerList.clear()
        slideListData.apply {
            clearRepeatList()
        }
        startTime = Date()

        selectedViewHolder = null
        finishViewHolder = null

        selectedSlideIndex = 0

        // This also removes the finish slide. initLayout must follow, or initNavigation would find
        // slideLayout detached and log VIEW_ERROR.
        this.removeAllViews()
        exitFullScreen()
        initLayout()

        initNavigation()
        selectSlide(index = selectedSlideIndex)
    }

    fun setScoreFeedbackAudios(list: List<ScoreFeedbackAudio>) {
        scoreFeedbackAudios = list
    }

    /**
     * Each call adds a fresh container and a SlideSelector bound to it.
     */
    private fun initLayout() {
        slideLayout = addSlideLayout()
        slideSelector = SlideSelector(slideLayout)
    }

    /**
     * The child is added before the ConstraintSet clones this layout, so the clone includes it.
     * MATCH_CONSTRAINT on both axes plus four parent edges make it fill the ConsumerView.
     */
    private fun addSlideLayout(): ConstraintLayout = ConstraintLayout(context).apply {
        val slideId = View.generateViewId()
        id = slideId
        this@ConsumerView.addView(this)

        ConstraintSet().apply {
            clone(this@ConsumerView)

            constrainWidth(slideId, MATCH_CONSTRAINT)
            constrainHeight(slideId, MATCH_CONSTRAINT)

            connect(slideId, TOP, PARENT_ID, TOP)
            connect(slideId, BOTTOM, PARENT_ID, BOTTOM)
            connect(slideId, START, PARENT_ID, START)
            connect(slideId, END, PARENT_ID, END)

            applyTo(this@ConsumerView)
        }
    }

    /**
     * Without this guard the controller would be built into a detached container. The guard logs
     * whether the ConsumerView itself has a parent, to tell the two failure cases apart.
     */
    private fun initNavigation() {
        if (slideLayout.parent == null) {
            val isConsumerViewInWindow = parent != null
            ConsumerLog.e(
                "initNavigation called when slideLayout has no parent, ConsumerView hasParent = $isConsumerViewInWindow",
                "VIEW_ERROR"
            )
            return
        }

        navigationController = when (inputData.progression.type) {
            "PRESENTATION" -> PresentationSlideNavigation(
                slideLayout,
                presentationNavigation(),
                slideListData.mergedListSize()
            )
            "INTERACTION" -> InteractiveSlideNavigation(
                slideLayout,
                interactiveNavigation(),
                slideListData.mergedListSize()
            )
            "QUIZ" -> QuizSlideNavigation(
                slideLayout,
                quizNavigation(),
                duration = inputData.slideShowProperties?.duration ?: 60,
                slideCount = slideListData.mergedListSize()
            )
            "FLASHCARD" -> FlashCardNavigation(
                slideLayout,
                flashCardNavigation(),
                slideListData.mergedListSize()
            )
            else -> SelfSlideNavigation(
                containerView = slideLayout,
                selfNavigationListener = selfNavigationListener(),
                slideCount = slideListData.mergedListSize(),
            )
        }
    }

    private fun interactiveNavigation() = object : NavigationController.Interactive {
        override fun close() {
            onActionCloseConsumerView()
        }

        override fun showPreviousSlide() {
            onActionPreviousSlide()
        }

        override fun showNextSlide() {
            onActionNextSlide()
        }

        // Feedback audio plays only when the slide permits it, and the correctness flag defaults
        // to false when there is no answer.
        override fun showResults() {
            val slide = (selectedViewHolder as ShowAnswerSlide)
            if (slide.canParentPlayResultAudio()) {
                audioController.playFeedbackAudioWithAnswerResult(selectedViewHolder?.getAnswer()?.isCorrect ?: false)
            }
            slide.showAnswerResults()
        }

        // If the slide has controllable audio, repeat replays feedback after results are shown and
        // the slide audio before. Otherwise a RepeatSlide handles it, and video replays only while
        // results are hidden.
        override fun repeat(isResultShown: Boolean) {
            val hasMedia = audioController.hasMediaToControl()
            if (hasMedia) {
                if (isResultShown) audioController.playFeedbackAudio()
                else audioController.playSlideAudio()
            } else {
                (selectedViewHolder as? RepeatSlide)?.onRepeat()
            }

            (selectedViewHolder as? VideoRepeatSlide)?.let {
                if (!isResultShown) it.onRepeatVideo()
            }
        }
    }

    private fun presentationNavigation() = object : NavigationController.Presentation {
        override fun close() {
            onActionCloseConsumerView()
        }

        override fun showPreviousSlide() {
            onActionPreviousSlide()
        }

        override fun showNextSlide() {
            onActionNextSlide()
        }

        // Unlike the interactive variant, slide audio, RepeatSlide and video replay are all
        // triggered, whichever apply.
        override fun repeat() {
            audioController.playSlideAudio()
            (selectedViewHolder as? RepeatSlide)?.onRepeat()
            (selectedViewHolder as? VideoRepeatSlide)?.onRepeatVideo()
        }
    }

    private fun quizNavigation() = object : NavigationController.Quiz {
        override fun close() {
            onActionCloseConsumerView()
        }

        override fun showPreviousSlide() {
            onActionPreviousSlide()
        }

        // The shown slide is removed without saving its answer, so an answer still in progress at
        // timeout is not in outputData.
        override fun onTimeOut() {
            removeShownSlide()
            onActionFinishSlide()
        }
    }

    private fun flashCardNavigation() = object : NavigationController.FlashCard {
        override fun close() {
            onActionCloseConsumerView()
        }

        override fun showPreviousSlide() {
            onActionPreviousSlide()
        }

        override fun showNextSlide() {
            onActionNextSlide()
        }

        // Re-queues the slide at the current index through the repeat list of slideListData.
        override fun addBackToStack() {
            val slide = slideListData.getSlideForIndex(selectedSlideIndex)
            slideListData.addSlideToRepeatList(slide)
        }
    }

    /**
     * Offers no forward action; the slide's own NextSlide listener advances.
     */
    private fun selfNavigationListener() = object : NavigationController.SelfNavigation {
        override fun close() {
            onActionCloseConsumerView()
        }

        override fun showPreviousSlide() {
            onActionPreviousSlide()
        }
    }

    /**
     * The answer is saved before leaving, so returning to a slide does not lose it; at index 0 the
     * call is only logged.
     */
    private fun onActionPreviousSlide() {
        if (selectedSlideIndex > 0) {
            saveSelectedSlideAnswer()
            removeShownSlide()
            selectedSlideIndex--
            selectSlide(selectedSlideIndex)
        } else {
            ConsumerLog.i("onActionPreviousSlide: selectedSlide: $selectedSlideIndex is smaller than 1")
        }
    }

    /**
     * Order matters: the answer must be read before removeShownSlide clears selectedViewHolder.
     * The last-index check runs after updateSlideRepeatList, so any change it makes to the merged
     * list is counted.
     */
    internal fun onActionNextSlide() {
        saveSelectedSlideAnswer()
        updateSlideRepeatList()
        removeShownSlide()

        if (selectedSlideIndex < slideListData.mergedListLastIndex()) {
            selectedSlideIndex++
            selectSlide(selectedSlideIndex)
        } else {
            onActionFinishSlide()
        }
    }

    /**
     * The navigation is told first, then all views are cleared and outputData is computed once for
     * the listener. A non-null result from onFinish is shown as the finish slide.
     */
    private fun onActionFinishSlide() {
        navigationController?.onSlideShowFinish()
        removeAllViews()

        onSlideshowFinishListener
            ?.onFinish(outputData)
            ?.run { showFinishSlide(this) }
    }

    internal fun onActionCloseConsumerView() {
        onCloseViewListener?.onCloseView()
    }

    /**
     * Out-of-range indexes are logged and leave the current state alone. Otherwise the holder is
     * bound, audio is attached and auto-played if found, and navigation data is built for the
     * controller's class.
     */
    private fun selectSlide(index: Int) {
        if (index < 0 || index >= slideListData.mergedListSize()) {
            ConsumerLog.i("index should be between 0 and size of slide list")
            return
        }

        val slideData = slideListData.getSlideForIndex(index)
        selectedViewHolder = slideSelector.selectViewHolder(slideData)
        // bindSlideView may replace selectedViewHolder with a placeholder, so the following calls
        // read the field again instead of a local.
        bindSlideView(slideData, selectedViewHolder!!)

        audioController.bind(slideData, selectedViewHolder!!)
        val slideMediaFound = audioController.hasMediaToControl()

        if (slideMediaFound) {
            audioController.playSlideAudio()
        }

        // A null controller matches no branch, so the slide still shows without navigation
        // updates.
        navigationController.run {
            when (this) {
                is QuizSlideNavigation -> QuizNavigationData(selectedIndex = index).let {
                    selectSlide(it)
                }

                is InteractiveSlideNavigation -> {
                    // The check button is offered only for slides that can reveal answers, and
                    // repeat only where audio or a RepeatSlide exists.
                    val isClickActionAvailable = selectedViewHolder is ShowAnswerSlide
                    val isRepeatActionAvailable = slideMediaFound || selectedViewHolder is RepeatSlide

                    InteractiveNavigationData(
                        selectedIndex = index,
                        isShowAnswerSlide = isClickActionAvailable,
                        hasRepeatButton = isRepeatActionAvailable,
                        slideDebugData = SlideDebugData(
                            viewHolder = selectedViewHolder!!.javaClass.simpleName,
                            slideData = slideData.toString()
                        )
                    ).let { selectSlide(it) }
                }

                is PresentationSlideNavigation -> {
                    val isRepeatActionAvailable = slideMediaFound || selectedViewHolder is RepeatSlide
                    PresentationNavigationData(selectedIndex = index, isRepeatEnabled = isRepeatActionAvailable)
                        .let { selectSlide(it) }
                }

                is FlashCardNavigation -> {
                    FlashCardNavigationData(selectedIndex = index).let {
                        selectSlide(it)
                    }
                }

                is SelfSlideNavigation -> {
                    SelfNavigationData(selectedIndex = index)
                        .let { selectSlide(it) }
                }
            }
        }
    }

    /**
     * A holder whose content fails validation is swapped for a placeholder. Otherwise lifecycle,
     * full-screen, navigation-visibility, next-slide and answer-check listeners are wired by type
     * before bindSlide.
     */
    private fun bindSlideView(slideContent: BaseContent, viewHolder: BaseViewHolder<out BaseContent, *>) {
        val type = inputData.progression.type
        if (viewHolder.isContentValidationBroken()) {
            onSlideContentValidationBroken(slideContent, viewHolder)
            return
        }
        slideLifecycleHandler.addListener(viewHolder.getSlideLifecycleListener())

        (viewHolder as? FullScreenSlide)?.run {
            this.setFullScreenRequestListener(this@ConsumerView.fullScreenRequestListener)
        }

        (viewHolder as? UpdateNavigationSlide)?.setNavigationVisibilityListener(navigationVisibilityListener)

        // MemoryGameViewHolder receives the next-slide listener under every progression type.
        if (type in listOf("GAME", "QUIZ", "SUBJECT_TEST") || viewHolder is MemoryGameViewHolder) {
            setViewHolderNextSlideListener(viewHolder)
        }

        if (type == "INTERACTION") {
            (viewHolder as? ShowAnswerSlide)?.setSlideActionsListener(ShowAnswerSlideActions(
                onAnswerCheckedListener,
                checkAnswerStateListener
            ))
        }

        if (type == "PRESENTATION") {
            // The count comes from inputData.slideList, not the prepared list, so this applies
            // only to single-slide presentations.
            if (inputData.slideList.size == 1 && viewHolder is VideoOnlyViewHolder) {
                //a single video-only presentation slide also gets the next-slide listener
                setViewHolderNextSlideListener(viewHolder)
            }
        }
        viewHolder.bindSlide()
    }

    /**
     * The placeholder gets the next-slide listener so the user can move past the broken slide. The
     * lifecycle listener registered is still the original holder's.
     */
    private fun onSlideContentValidationBroken(
        slideContent: BaseContent,
        viewHolder: BaseViewHolder<out BaseContent, *>
    ) {
        slideLayout.removeAllViews()

        selectedViewHolder =
            slideSelector.noSlideViewHolder(
                "Content data not valid for: " +
                        "\nslideshowId=${inputData.slideshowId} " +
                        "\ncontentUnitId=${inputData.contentUnitId} " +
                        "\nslideId=${slideContent.slideId}" +
                        "\nindexOfSlide=$selectedSlideIndex"
            ).also { setViewHolderNextSlideListener(it!!) }

        slideLifecycleHandler.addListener(viewHolder.getSlideLifecycleListener())
        ConsumerLog.e("Content data not valid: $slideContent", "SLIDE_DATA_NOT_VALID")
    }

    /**
     * Called before every slide change and on timeout. Lifecycle listeners and audio are cleared
     * so nothing from the old slide keeps running.
     */
    private fun removeShownSlide() {
        slideLifecycleHandler.reset()
        audioController.clear()
        slideLayout.removeAllViews()
        selectedViewHolder = null

        // At this point selectedViewHolder is already null, so the call restores the navigation
        // and system UI.
        exitFullScreen()
    }

    /**
     * systemUiVisibility is set to LAYOUT_STABLE alone, which clears every immersive and
     * hidden-bar flag set by enterFullScreen.
     */
    private fun exitFullScreen() {
        (selectedViewHolder as? FullScreenSlide)?.exitFullScreen()
        navigationController?.onShowNavigation()

        hostActivity?.window?.decorView?.let {
            it.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    /**
     * IMMERSIVE_STICKY with the hide flags hides the status and navigation bars; bars revealed by
     * a swipe hide again on their own.
     */
    private fun enterFullScreen() {
        navigationController?.onHideNavigation()
        (selectedViewHolder as? FullScreenSlide)?.enterFullScreen()

        hostActivity?.window?.decorView?.let {
            it.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    /**
     * Replacing by slideId keeps one answer per slide: answering slide 7, going back and answering
     * it again leaves only the newer answer.
     */
    private fun saveSelectedSlideAnswer() {
        selectedViewHolder?.getAnswer()?.let { slideAnswer ->
            //remove previous answer if user went to previous slide
            answerList.removeAll { it.slideId == slideAnswer.slideId }
            answerList.add(slideAnswer)
        }
    }

    /**
     * Only QUIZ changes the repeat list. With duration 0, a correct answer removes that slide's
     * later repeats, and a wrong one queues it once. With a positive duration every wrong answer
     * queues it again, and a null duration changes nothing.
     */
    private fun updateSlideRepeatList() {
        selectedViewHolder?.getAnswer()?.let { slideAnswer ->

            if (inputData.progression.type == "QUIZ" && inputData.slideShowProperties!!.duration?.let { it == 0 } == true) {
                if (slideAnswer.isCorrect) {
                    slideListData.removeRepeatsFromPosition(slideAnswer.slideId, selectedSlideIndex)
                } else if (!slideListData.isIdInRepeatList(slideAnswer.slideId)) {
                    val slide = slideListData.findIdInList(slideAnswer.slideId)
                    slide?.run { slideListData.addSlideToRepeatList(this) }
                }
            } else if (inputData.progression.type == "QUIZ" && inputData.slideShowProperties?.duration.let { (it ?: 0) > 0 } && !slideAnswer.isCorrect) {
                slideListData.findIdInList(slideAnswer.slideId)?.apply {
                    slideListData.addSlideToRepeatList(this)
                }
            }
        }
    }

    /**
     * Only INTERACTION and GAME offer a restart on the finish slide, and it calls reset.
     */
    private fun showFinishSlide(scoreResult: SlideshowScoreResult) {
        val resetOrFinishListener: (() -> Unit)? = when (inputData.progression.type) {
            "INTERACTION", "GAME" -> { { reset() } }
            else -> null
        }

        finishViewHolder = FinishSlideViewHolder(
            parentView = this,
            scoreResult = scoreResult,
            scoreFeedbackAudios = scoreFeedbackAudios,
            resetListener = resetOrFinishListener,
            closeListener = { onActionCloseConsumerView() },
            scoreType = inputData.scoreType
        )
        // Registering the finish slide's lifecycle listener lets pause and resume reach it like a
        // normal slide.
        finishViewHolder?.run {
            slideLifecycleHandler.addListener(slideLifecycleListener)
        }
    }

    /**
     * Holders that cannot advance themselves are logged with the current slide's id, which can
     * leave the slideshow with no forward action.
     */
    private fun setViewHolderNextSlideListener(viewHolder: BaseViewHolder<out BaseContent, *>) {
        if (viewHolder is NextSlide) {
            viewHolder.setNextListener(onNextSlideListener)
        } else {
            slideListData.getSlideForIndex(selectedSlideIndex).apply {
                ConsumerLog.e(
                    "Slide viewHolder doesn't support NextSlide for:\n" +
                            "slideshowId=${inputData.slideshowId} \n" +
                            "contentUnitId=${inputData.contentUnitId} \n" +
                            "slideId=${slideId}",
                    "NAVIGATION_ERROR"
                )
            }
        }
    }

    /**
     * ADJUST_PAN pans the window to keep a focused input visible above the keyboard instead of
     * resizing the layout.
     */
    private fun setSoftInputMode() {
        hostActivity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

}
