/*
 * Runs a tap-the-right-window listening game: a 3x3 grid of shuttered windows is built once the
 * parent layout has a size, every content item becomes one round, and each round plays the
 * target's audio, opens random windows showing the target plus distractors, and waits for a tap or
 * a timeout. The current round is always the first round in windowsGameRounds whose isAnswered is
 * false, and every step finds it this way. All timed steps go through one Handler that is cleared
 * before each new step, so only the latest schedule stays alive. The order is bindSlide, then
 * addGameView, setGameRounds and startGameRound, and after that each endRound chains into the next
 * startGameRound. Once no unanswered round is left, the answer-checked listener fires and the next
 * slide is requested after a delay.
 */
package de.dortevo.university.consumerkit.slide.game.windows

import android.animation.Animator
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.gridlayout.widget.GridLayout
import com.google.android.flexbox.FlexboxLayout
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.OnAnswerCheckedListener
import de.dortevo.university.consumerkit.consumer.OnNextListener
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.NextSlide
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.util.AnimatorListenerAbstract
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.getIntegerLong
import de.dortevo.university.consumerkit.util.getRawResourceUri
import de.dortevo.university.consumerkit.util.removeAnimatorAndListeners
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.PointsAnswerValidation
import java.util.Date

/**
 * Holds the slide's views, rounds and timers. The slide framework reaches it through the
 * BaseViewHolder, ShowAnswerSlide and NextSlide contracts, and it reports one Boolean per round as
 * its answer.
 */
class WindowsGameViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: WindowsGameContent
) : BaseViewHolder<WindowsGameContent, List<Boolean>>, ShowAnswerSlide, NextSlide {

    private val context: Context
    private val res: Resources

    /**
     * Receives the check-answer state listener in setSlideActionsListener and is told about the
     * user's first tap in onItemClick.
     */
    override val interactiveSlideHelper = InteractiveSlideHelper()

    private val audioPlayer: SlideAudioPlayerImpl by lazy { SlideAudioPlayerImpl(context) }
    /**
     * Tracks every view whose animation was started here, keyed by System.identityHashCode, so
     * putting the same view again overwrites its entry instead of adding one. onDestroy uses it to
     * stop all of these animations.
     */
    private val mapOfViewsAnimating: MutableMap<Int, View> by lazy { mutableMapOf<Int, View>() }
    /**
     * Carries every delayed step: audio start, audio repeat, round timeout, post-tap round end and
     * the next-slide request. Everywhere in this class it is cleared with a null token, which
     * removes all pending callbacks at once.
     */
    private val handler = Handler()
    private val audioToken = "audioToken"
    private val roundDelayToken = "roundDelayToken"
    private val resultAnimationDelay = "resultAnimationDelay"
    private var onAnswerCheckedListener: OnAnswerCheckedListener? = null
    private var onNextListener: OnNextListener? = null

    // List of rounds
    private val windowsGameRounds: MutableList<WindowsGameRound> by lazy { mutableListOf<WindowsGameRound>() }

    // List of Window views of the game created using the indices of the list positions
    private val windowViews: MutableList<WindowView> by lazy { mutableListOf<WindowView>() }

    /**
     * True from startGameRound until endRound, so a second start call cannot overlap a running
     * round.
     */
    private var isRoundPlaying: Boolean = false
    /**
     * Set as soon as a round is tapped or ended, and reset only by startGameRound, so further taps
     * in the same round are ignored.
     */
    private var isRoundAnswered: Boolean = false

    /**
     * Shutters swing by half a turn, so each one ends up folded flat beside its window.
     */
    private val windowOpenAngle = 180f

    private val windowsGridLayout: GridLayout
    private val roundResultLayout: FlexboxLayout

    /**
     * Set by calculateItemSize, which addGameView runs before any addGridItemView reads it.
     */
    private lateinit var gridItemSize: Pair<Int, Int>

    init {
        context = parentLayout.context
        res = context.resources
        // Inflating with parentLayout as the root attaches the game layout to it, so the following
        // findViewById calls on parentLayout can find the grid and the result row.
        ConstraintLayout.inflate(context, R.layout.consumer_kit_windows_game, parentLayout)
        windowsGridLayout = parentLayout.findViewById(R.id.windowsGrid)
        roundResultLayout = parentLayout.findViewById(R.id.roundResultLayout)
    }

    override fun getAnswer(): Answer<List<Boolean>> {
            // The answer list holds one Boolean per round, in round order. For example, three
            // rounds with results [true, false, true] give 2 correct answers to the points
            // validation.
            val numberOfCorrectAnswers = windowsGameRounds.filter { it.isCorrect }.size
            val validation = PointsAnswerValidation(numberOfCorrectAnswers)

            return Answer(
                slideId = content.slideId,
                answer = windowsGameRounds.map { it.isCorrect },
                answeredAt = Date(),
                isCorrect = validation.isAnswerValid(),
                score = validation.answerScore()
            )
        }

    override fun getSlideLifecycleListener() = object : SlideLifecycleListener {
        override fun onDestroy() {
            // Drops every pending step, including a queued next-slide request, before the audio
            // player is released.
            handler.removeCallbacksAndMessages(null)
            audioPlayer.release()
            // Each tracked view is passed to removeAnimatorAndListeners so that no animation
            // callback runs after the slide is gone.
            mapOfViewsAnimating.forEach {
                it.value.removeAnimatorAndListeners()
            }
            mapOfViewsAnimating.clear()
            isRoundPlaying = false
            isRoundAnswered = false
            // Discard next listener coming from Consumer
            onNextListener = null
        }
    }

    override fun isContentValidationBroken(): Boolean {
        return WindowsGameContentValidation(content).isValidationBroken()
    }

    override fun bindSlide() {
        // addGameView sizes the items from parentLayout.width and height, which are only
        // meaningful after layout has happened.
        if (parentLayout.isLaidOut) {
            // We need to wait until the parent layout is ready in order to provide the correct height and width values to each game item.
            addGameView()
            setGameRounds(content)
            startGameRound()
        } else {
            parentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener is removed first, so the game is built only once even though
                    // global layout fires repeatedly.
                    parentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    addGameView()
                    setGameRounds(content)
                    startGameRound()
                }
            })
        }
    }

    override fun showAnswerResults() {
        // Stops any pending audio, timeout or round-end step so that nothing advances the game
        // while the results are being shown.
        handler.removeCallbacksAndMessages(null)
        audioPlayer.release()
        // Marks the current unanswered round, if there is one, as answered and closes the windows.
        // If that was the last round, it also fires the answer-checked and next-slide logic.
        endRound()

        // The per-tap icons are replaced by a full row with one icon per round, in round order,
        // based on each round's isCorrect.
        roundResultLayout.removeAllViews()

        windowsGameRounds.forEach { round ->
            val icon = if (round.isCorrect) {
                R.drawable.consumer_kit_ic_correct
            } else {
                R.drawable.consumer_kit_ic_wrong
            }

            addRoundResultView(roundResultLayout, icon)
        }
    }

    override fun canParentPlayResultAudio(): Boolean {
        // The parent is told not to play result audio. This class plays its own success sound in
        // onItemClick.
        return false
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        // Kept so that endRound can report completion once no unanswered round remains.
        onAnswerCheckedListener = actions.slideAnsweredCheckedListener
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun setNextListener(listener: OnNextListener) {
        onNextListener = listener
    }

    /**
     * Starts a new round only if there are rounds that should be played.
     * It plays the audio of the round's target item after a little delay. After another
     * delay the result view is shown showing also that something went wrong.
     */
    internal fun startGameRound() {
        // With no unanswered round left the game is over, and the method returns without
        // scheduling anything.
        val currentRound =
            windowsGameRounds.firstOrNull { it.isAnswered == false } ?: return

        if (isRoundPlaying) return

        isRoundPlaying = true
        isRoundAnswered = false

        // Reset any previous actions
        handler.removeCallbacksAndMessages(null)

        // The target's audio starts after the start delay. When it completes, the windows open and
        // the audio is repeated. If playback fails, the windows still open but nothing is
        // repeated.
        handler.postAtTime({
            audioPlayer
                .setAudioFile(currentRound.audio.file)
                .setOnCompletionListener({
                    openWindows(currentRound)
                    repeatAudio(currentRound.audio.file)
                })
                .setOnErrorListener({ openWindows(currentRound) })
                .play()
        }, audioToken, uptimeMillis(R.integer.consumer_kit_window_audio_start_delay))

        // The round timeout fires at the start delay plus openingTime, which is converted from
        // seconds to milliseconds. For example, a 1000 ms start delay with openingTime 5 fires
        // 6000 ms from now. On timeout, a wrong icon is added and the next round begins.
        handler.postAtTime({
            val resultIcon = R.drawable.consumer_kit_ic_wrong
            addRoundResultView(roundResultLayout, resultIcon)
            endRound()

            startGameRound()
        }, roundDelayToken,
            (uptimeMillis(R.integer.consumer_kit_window_audio_start_delay)
                    + (content
                .gameProperties
                .openingTime * 1000)))
    }

    /**
     * Sets round as answered and runs the final Answered rituals
     */
    private fun endRound() {
        // The round to close is found the same way as everywhere else, so calling this when every
        // round is already answered only resets the flags.
        val currentRound =
            windowsGameRounds.firstOrNull { it.isAnswered == false }
        currentRound?.apply {
            isAnswered = true
            closeAllWindowsAnimation()
        }

        isRoundPlaying = false
        isRoundAnswered = true

        // After this round has been marked, a null result here means every round is done. In that
        // case the answer is reported and the move to the next slide is scheduled.
        windowsGameRounds.firstOrNull { it.isAnswered == false } ?: run {
            onAnswerCheckedListener?.answerChecked()
            delayedOnNext()
        }
    }

    private fun delayedOnNext() {
        // Nothing is scheduled when no next listener has been set at this moment.
        this.onNextListener?.let {
            val justNext = Runnable {
                onNextListener?.onNextSlide()
            }

            val currentTime = SystemClock.uptimeMillis()
            val nextSlideDelay =
                getIntegerLong(
                    context,
                    R.integer.consumer_kit_game_next_slide_normal
                )

            // Posted without a token, but it is still removed by the null-token clears in
            // onDestroy and showAnswerResults.
            handler.postAtTime(justNext, currentTime + nextSlideDelay)
        }
    }

    /**
     * Plays the given audio file again after a delay.
     */
    internal fun repeatAudio(itemAudioFile: String) {
        // The delay is counted from the moment the first playback completes, because this is
        // called from the completion listener.
        val repeatDelay = uptimeMillis(R.integer.consumer_kit_window_second_audio_delay)
        handler.postAtTime({
            audioPlayer.setAudioFile(itemAudioFile).play()
        }, audioToken, repeatDelay)
    }

    /**
     * Opens randomly chosen windows, one for each item of the round, and shows the items in them.
     * This method also plays the window opening audio.
     *
     * @param gameRound the current [WindowsGameRound] from which the items are extracted.
     */
    internal fun openWindows(gameRound: WindowsGameRound) {
        // Picks distinct grid positions among the nine windows, one per item. Each item i goes to
        // the i-th chosen window, so the target's place is random.
        val windowIndices =
            (0..8).toList().shuffled().take(gameRound.items.size)

        windowIndices.forEachIndexed { i, windowViewIndex ->
            val windowView = windowViews[windowViewIndex]
            // Only opened windows are enabled. closeAllWindowsAnimation disables all of them
            // again, so windows that stay closed ignore taps.
            windowView.windowBackground.isEnabled = true

            openWindowAnimation(windowView)

            val item = gameRound.items[i]
            // onItemClick compares this tag, read as a Long, with the round's gameItemId to decide
            // whether the tap is correct.
            windowView.windowBackground.tag = item.id

            // Items with an image show only the image. All other items show their text.
            if (item.image != null) {
                windowView.imageView.visibility = View.VISIBLE
                windowView.textView.visibility = View.GONE
                Image.loadTo(item.image, windowView.imageView)
            } else {
                windowView.textView.visibility = View.VISIBLE
                windowView.imageView.visibility = View.GONE
                windowView.textView.text = item.text
            }
        }

        // Play Window Opening audio
        audioPlayer
            .setAudioUri(getRawResourceUri(context, R.raw.consumer_kit_window_blinds))
            .play()
    }

    private fun openWindowAnimation(windowView: WindowView) {
        val shutterOpeningDuration =
            getIntegerLong(
                context,
                R.integer.consumer_kit_window_shutter_duration
            )

        // Hinges the left shutter on its left edge and the right shutter on its right edge, so
        // that the two swing outward in opposite directions.
        windowView.leftShutter.pivotX = 0f
        windowView.rightShutter.pivotX = 1f * windowView.rightShutter.width

        // Registered so that onDestroy can stop the animation if the slide is torn down mid-swing.
        mapOfViewsAnimating.put(System.identityHashCode(windowView.leftShutter), windowView.leftShutter)
        mapOfViewsAnimating.put(System.identityHashCode(windowView.rightShutter), windowView.rightShutter)

        windowView.leftShutter
            .animate()
            .rotationY(-1 * windowOpenAngle)
            .setDuration(shutterOpeningDuration).start()


        windowView.rightShutter
            .animate()
            .rotationY(windowOpenAngle)
            .setDuration(shutterOpeningDuration).start()
    }

    private fun closeAllWindowsAnimation() {
        val shutterOpeningDuration =
            res.getInteger(R.integer.consumer_kit_window_shutter_duration).toLong()

        // Every window is disabled and rotated back to 0, so the closing animation and the
        // blocking of taps cover all nine windows, not only the opened ones.
        windowViews.forEach { windowView ->
            windowView.windowBackground.isEnabled = false

            mapOfViewsAnimating.put(System.identityHashCode(windowView.leftShutter), windowView.leftShutter)
            mapOfViewsAnimating.put(System.identityHashCode(windowView.rightShutter), windowView.rightShutter)

            windowView.leftShutter
                .animate()
                .rotationY(0f)
                .setDuration(shutterOpeningDuration).start()


            windowView.rightShutter
                .animate()
                .rotationY(0f)
                .setDuration(shutterOpeningDuration).start()
        }
    }

    internal fun addGameView() {
        // The grid has a fixed size of three by three. openWindows relies on exactly nine windows,
        // at indices 0 to 8.
        windowsGridLayout.columnCount = 3
        windowsGridLayout.rowCount = 3

        calculateItemSize()

        // Clear the list before initialization
        windowViews.clear()

        // Line up the shuttersBg
        val shuttersBg = listOf(
            Pair(R.drawable.consumer_kit_ic_shutter_yellow_left, R.drawable.consumer_kit_ic_shutter_yellow_right),
            Pair(R.drawable.consumer_kit_ic_shutter_red_left, R.drawable.consumer_kit_ic_shutter_red_right),
            Pair(R.drawable.consumer_kit_ic_shutter_lime_left, R.drawable.consumer_kit_ic_shutter_lime_right),
            Pair(R.drawable.consumer_kit_ic_shutter_green_left, R.drawable.consumer_kit_ic_shutter_green_right),
            Pair(R.drawable.consumer_kit_ic_shutter_orange_left, R.drawable.consumer_kit_ic_shutter_orange_right),
            Pair(R.drawable.consumer_kit_ic_shutter_blue_left, R.drawable.consumer_kit_ic_shutter_blue_right),
            Pair(R.drawable.consumer_kit_ic_shutter_red_left, R.drawable.consumer_kit_ic_shutter_red_right),
            Pair(R.drawable.consumer_kit_ic_shutter_yellow_left, R.drawable.consumer_kit_ic_shutter_yellow_right),
            Pair(R.drawable.consumer_kit_ic_shutter_green_left, R.drawable.consumer_kit_ic_shutter_green_right)
        )

        // Add 9 views to the grid
        for (i in 0..8) {
            // Each position gets its own shutter colour pair. Some colours repeat across the nine
            // windows.
            addGridItemView(i, shuttersBg[i])
        }
    }

    private fun calculateItemSize() {
        val columnCount = windowsGridLayout.columnCount
        // Remove all spaces from the size
        val spaceSize =
            res.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxs) * (columnCount + 1)
        val marginBetween =
            spaceSize + res.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xs) + roundResultLayout.height

        // Uses integer division. For example, with an 8 px xxs, a 16 px xs, a 1080x1600 parent and
        // a 100 px result row: spaceSize is 32, marginBetween is 148, and the item size is 349 by
        // 484.
        val itemWidth = (parentLayout.width - spaceSize) / columnCount
        val itemHeight = (parentLayout.height - marginBetween) / columnCount

        gridItemSize = Pair(itemWidth, itemHeight)
    }

    private fun addGridItemView(position: Int, shutterRes: Pair<Int, Int>) {
        View.inflate(context, R.layout.consumer_kit_windows_game_item, windowsGridLayout)

        // Inflating with the grid as root appends the new item as its last child, so the item is
        // found at index position while the grid holds only these items.
        val itemView = windowsGridLayout.getChildAt(position) as ConstraintLayout
        itemView.id = View.generateViewId()
        itemView.isEnabled = false

        val layoutParams = itemView.layoutParams as GridLayout.LayoutParams
        layoutParams.width = gridItemSize.first
        layoutParams.height = gridItemSize.second
        itemView.layoutParams = layoutParams

        val leftView = itemView.findViewById<ImageView>(R.id.imageViewLeft)
        val rightView = itemView.findViewById<ImageView>(R.id.imageViewRight)
        val textView = itemView.findViewById<TextView>(R.id.textView)
        val resultView = itemView.findViewById<ImageView>(R.id.imageView)
        val background = itemView.findViewById<View>(R.id.greyBackgroundView)

        val leftLayoutParams = leftView.layoutParams as ConstraintLayout.LayoutParams
        val rightLayoutParams = rightView.layoutParams as ConstraintLayout.LayoutParams

        // Resize the views
        val imageWidth = gridItemSize.first / 2
        // By default the window opening takes half the item width and 90% of its height, before
        // the 86:200 shutter ratio is applied.
        val imageHeight = (gridItemSize.second * 0.9).toInt()

        // Check for narrow views
        if (gridItemSize.first > gridItemSize.second) {
            // Find the width which is proportional to the height
            val fixedImageWidth = imageHeight * 86 / 200
            leftLayoutParams.width = fixedImageWidth
            leftLayoutParams.height = imageHeight
            leftLayoutParams.marginStart = fixedImageWidth
            rightLayoutParams.width = fixedImageWidth
            rightLayoutParams.height = imageHeight
            rightLayoutParams.marginEnd = fixedImageWidth
        } else {
            // In tall cells the width limits the shutters. Each shutter is a quarter of the cell
            // width, with a height that keeps the 86:200 ratio. For example, a 349 px wide cell
            // gives 174/2 = 87 by 200*87/86 = 202.
            val fixedImageWidth = imageWidth / 2
            leftLayoutParams.width = fixedImageWidth
            leftLayoutParams.height = 200 * leftLayoutParams.width / 86
            leftLayoutParams.marginStart = fixedImageWidth
            rightLayoutParams.width = fixedImageWidth
            rightLayoutParams.height = 200 * leftLayoutParams.width / 86
            rightLayoutParams.marginEnd = fixedImageWidth

            // Make sure that the window is still in the middle
            leftLayoutParams.verticalBias = getItemGridVerticalBias(position)
        }

        leftView.layoutParams = leftLayoutParams
        rightView.layoutParams = rightLayoutParams

        // Resize background
        val bgLayoutParams = background.layoutParams as ConstraintLayout.LayoutParams
        val holeOffset = res
            .getDimensionPixelSize(R.dimen.consumer_kit_windows_game_window_stroke_x) * 2
        // The grey backing spans both shutters plus the stroke on each side. It is also the view
        // that receives taps and carries the item tag.
        bgLayoutParams.width = leftLayoutParams.width * 2 + holeOffset
        bgLayoutParams.height = leftLayoutParams.height + holeOffset

        background.layoutParams = bgLayoutParams

        // A large camera distance keeps the rotationY flip of the shutters from being distorted by
        // perspective.
        val distance = 9500 * res.displayMetrics.density
        leftView.cameraDistance = distance
        rightView.cameraDistance = distance

        leftView.setImageResource(shutterRes.first)
        rightView.setImageResource(shutterRes.second)
        // WindowView keeps references to the views of this item, so later steps do not have to
        // search the grid again.
        windowViews.add(WindowView(leftView, rightView, textView, resultView, background))

        // Set onClick listener
        background.setOnClickListener {
            onItemClick(it)
        }
    }

    private fun onItemClick(windowBg: View) {
        // Taps on closed windows, or taps after the round already has a result, are ignored.
        if (!windowBg.isEnabled || isRoundAnswered) return

        // A window without a Long tag has never shown an item and is ignored.
        val window = windowBg.tag as? Long ?: return
        val currentRound = windowsGameRounds.firstOrNull { it.isAnswered == false } ?: return

        // Cancels the round timeout and any pending audio repeat, so the tap alone decides how the
        // round ends.
        handler.removeCallbacksAndMessages(null)

        windowBg.isEnabled = false

        // On first click
        isRoundAnswered = true

        // The round is correct only if the tapped window's tag equals the round's target id.
        currentRound.isCorrect = currentRound.gameItemId == window

        val parent = windowBg.parent as ViewGroup
        val resultImageView = parent.findViewById<ImageView>(R.id.resultView)

        if (currentRound.isCorrect) {
            animateResultView(resultImageView, R.drawable.consumer_kit_ic_tick_big)
            addRoundResultView(roundResultLayout, R.drawable.consumer_kit_ic_correct)
            audioPlayer
                .setAudioUri(getRawResourceUri(context, R.raw.consumer_kit_success))
                .play()
        } else {
            addRoundResultView(roundResultLayout, R.drawable.consumer_kit_ic_wrong)
            animateResultView(resultImageView, R.drawable.consumer_kit_ic_wrong_big)
        }

        // The round ends only after a delay of one shutter duration, which leaves time for the
        // result icon to fade in before the windows close and the next round starts.
        handler.postAtTime({
            endRound()

            startGameRound()
        }, resultAnimationDelay,
            uptimeMillis(R.integer.consumer_kit_window_shutter_duration))

        interactiveSlideHelper.invokeUserFirstAction()
    }

    /**
     * Fills `windowsGameRounds` with one round for each item of the [WindowsGameContent] object,
     * in random order. Each round holds its target item together with randomly chosen distractor
     * items, shuffled.
     *
     * @param content is the [WindowsGameContent] object of the current game.
     */
    internal fun setGameRounds(content: WindowsGameContent) {
        // Rebuilt from scratch each time, so calling this again starts a fresh game.
        windowsGameRounds.clear()

        // Each content item is the target of exactly one round, in shuffled order. Later rounds
        // show more windows. For example, with 12 items, rounds 1 to 5 show 2 windows, rounds 6 to
        // 10 show 3 windows, and rounds 11 and 12 show 4 windows.
        content.items.shuffled().forEachIndexed { index, item ->
            val itemsOnWindowsCount = when (index) {
                // First five rounds
                in 0..4 -> 2
                // Rounds six to ten
                in 5..9 -> 3
                // All later rounds
                else -> 4
            }

            // Distractor items shown next to the round's target item
            val distractorItems = content
                .items
                .shuffled()
                .filter { it.id != item.id }
                .take(itemsOnWindowsCount - 1)
                .toMutableList()

            // The target is added after the distractors and then shuffled with them. If there are
            // too few other items, the round simply shows fewer windows.
            distractorItems.add(item)

            val game = WindowsGameRound(
                gameItemId = item.id,
                items = distractorItems.shuffled(),
                audio = item.audio
            )

            windowsGameRounds.add(game)
        }
    }

    /**
     * Appends one icon to the row, so the row fills in the order in which rounds finish.
     */
    private fun addRoundResultView(parent: FlexboxLayout, icon: Int) {
        val image = ImageView(context)
        image.setImageResource(icon)
        val flexboxLayoutParams =
            FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        image.layoutParams = flexboxLayoutParams
        parent.addView(image)
    }

    /**
     * Fades in the specified resultView with the given result icon and, once faded in, fades it out.
     */
    private fun animateResultView(resultView: ImageView, resultIcon: Int) {
        resultView.setImageResource(resultIcon)
        resultView.visibility = View.VISIBLE
        // Starts fully transparent so the fade-in is visible even when the view was shown before.
        resultView.alpha = 0.0f

        mapOfViewsAnimating.put(System.identityHashCode(resultView), resultView)

        resultView
            .animate()
            .alpha(1f)
            .setDuration(getIntegerLong(context, R.integer.consumer_kit_show_answer_icon))
            .setListener(object : AnimatorListenerAbstract() {
                // A cancelled fade-in skips the fade-out, so the icon can stay partly visible.
                override fun onAnimationCancel(animation: Animator) {
                    animation.removeAllListeners()
                }

                override fun onAnimationEnd(animation: Animator) {
                    hideViewAnimation(resultView)
                    animation.removeAllListeners()
                }
            })
            .start()
    }

    /**
     * Fades the view out and makes it INVISIBLE when the fade ends. The view keeps its layout
     * space, so the window content does not shift.
     */
    private fun hideViewAnimation(view: View) {
        mapOfViewsAnimating.put(System.identityHashCode(view), view)

        view
            .animate()
            .alpha(0f).setDuration(
                getIntegerLong(
                    context,
                    R.integer.consumer_kit_hide_animation
                )
            )
            .setListener(object : AnimatorListenerAbstract() {
                override fun onAnimationCancel(animation: Animator) {
                    animation.removeAllListeners()
                }

                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = View.INVISIBLE
                    animation.removeAllListeners()
                }
            })
            .start()
    }

    /**
     * Turns a delay resource into an absolute time on the uptime clock for postAtTime. For
     * example, an uptime of 50000 and a resource value of 1500 give 51500.
     */
    private fun uptimeMillis(delayId: Int): Long {
        val currentTime = SystemClock.uptimeMillis()
        val delay = getIntegerLong(context, delayId)
        return currentTime + delay
    }

    /**
     * Positions are counted row by row across the three columns, so 0 to 2 is the top row, 3 to 5
     * the middle row and 6 to 8 the bottom row.
     */
    private fun getItemGridVerticalBias(position: Int): Float {
        return if (position < 3) {
            0.95f
        } else if (position < 6) {
            0.5f
        } else {
            0.05f
        }
    }
}
