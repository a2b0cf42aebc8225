/*
 * Runs a timed game slide in which several objects fly across the layout along random paths while
 * an audio clip names one of them, and the user taps the one that matches. bindSlide waits for the
 * layout size, builds the grid and one round per content item, then starts the rounds one after
 * another. startGameRound, onItemClick and endRound hand control to each other through delayed
 * runnables on one main-thread handler, and string tokens let each kind of pending step be
 * cancelled on its own. The rounds list, the moving views, the round paths and the two flags are
 * shared state. The answer is the total of points earned per round.
 */
package de.dortevo.university.consumerkit.slide.game.fallingobjects

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.google.android.flexbox.FlexboxLayout
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.OnAnswerCheckedListener
import de.dortevo.university.consumerkit.consumer.OnNextListener
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.log.ConsumerLog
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
 * A slide with game objects falling down and user clicking on them.
 * For every right object selected user gets points, for the wrong object
 * chosen user loses points.
 */
class FallingObjectsViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: FallingObjectsContent
) : BaseViewHolder<FallingObjectsContent, Int>,
    ShowAnswerSlide,
    NextSlide {

    private val context: Context = parentLayout.context
    private val resources: Resources = context.resources
    /**
     * One entry per content item, filled by setGameRounds; the current round is always the first
     * one whose isAnswered is still false.
     */
    private val gameRounds: MutableList<FallingObjectsGameRound> by lazy { mutableListOf<FallingObjectsGameRound>() }
    /**
     * Views created for the round now on screen; they are cleared from here by removeMovingViews,
     * either at once or after a fade-out.
     */
    private val movingViews: MutableList<View> by lazy { mutableListOf<View>() }
    /**
     * Paths built by setObjectPaths, one per round object; animateRoundViews pairs them with the
     * objects by index.
     */
    private val roundPaths: MutableList<Path> by lazy { mutableListOf<Path>() }
    internal val fallingObjectHelper: FallingObjectHelper by lazy { FallingObjectHelper(context) }
    /**
     * Fixed id for the single result overlay, so removeMovingObjectResult can find and remove it
     * in a later round.
     */
    private val objectResultViewId: Int by lazy { View.generateViewId() }
    private val pointsHelper: FallingObjectPoints by lazy { FallingObjectPoints() }
    /**
     * Every delayed step is posted here with postAtTime, so it runs on the main thread and can be
     * removed by token.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    override val interactiveSlideHelper: InteractiveSlideHelper = InteractiveSlideHelper()
    private var onAnswerCheckedListener: OnAnswerCheckedListener? = null
    private var onNextListener: OnNextListener? = null
    /**
     * Animators of the current round's moving views, played together; it is paused on a click so
     * the result icon can be placed where the tapped view stopped.
     */
    private var objectsAnimatorSet: AnimatorSet? = null
    /**
     * Tokens group the posted runnables: the audio and its repeat, the round timeout, the end
     * after a click, and the hiding of the points text.
     */
    private val audioToken = "audioToken"
    private val startRoundToken = "startRoundToken"
    private val endRoundToken = "endRoundToken"
    private val pointHideDelayToken = "pointToken"
    private val audioPlayer: SlideAudioPlayerImpl by lazy { SlideAudioPlayerImpl(context) }
    /**
     * Views with a running fade, keyed by view id, so onDestroy can strip their animators; each
     * entry removes itself when its animation ends.
     */
    internal val mapOfViewsAnimating: MutableMap<Int, View> by lazy { mutableMapOf<Int, View>() }
    private val gameResultLayout: FlexboxLayout
    private val backgroundImageView: ImageView
    private val sumTextView: TextView
    private val roundTextView: TextView
    /**
     * Guards startGameRound against a second start while a round is running; endRound resets it.
     */
    internal var isRoundPlaying = false
    /**
     * Once true, further taps are ignored until the next round starts; it is set both by a click
     * and by endRound.
     */
    private var isRoundAnswered = false

    init {
        // The layout is inflated into parentLayout first, because the views found below belong to
        // it.
        View.inflate(
            context,
            R.layout.consumer_kit_falling_objects,
            parentLayout
        )
        gameResultLayout =
            parentLayout.findViewById(R.id.gameResultLayout)
        backgroundImageView =
            parentLayout.findViewById(R.id.backgroundImageView)
        sumTextView = parentLayout.findViewById(R.id.sumTextView)
        roundTextView =
            parentLayout.findViewById(R.id.roundTextView)
    }

    /**
     * The value sent back is the total score; PointsAnswerValidation decides from that same total
     * whether it counts as valid and what score it gives.
     */
    override fun getAnswer(): Answer<Int> {
        val validation = PointsAnswerValidation(pointsHelper.totalPoints)

        return Answer(
            content.slideId,
            pointsHelper.totalPoints,
            Date(),
            validation.isAnswerValid(),
            validation.answerScore()
        )
    }

    override fun getSlideLifecycleListener(): SlideLifecycleListener {
        return object : SlideLifecycleListener {
            /**
             * Stops the running animations, every pending runnable and the audio, so that no
             * delayed round step or next-slide call runs after the slide is gone.
             */
            override fun onDestroy() {
                objectsAnimatorSet?.let {
                    it.cancel()
                    objectsAnimatorSet = null
                }
                handler.removeCallbacksAndMessages(null)
                audioPlayer.release()

                mapOfViewsAnimating.forEach { it.value.removeAnimatorAndListeners() }
                mapOfViewsAnimating.clear()

                isRoundPlaying = false
                isRoundAnswered = false
                onNextListener = null
            }
        }
    }

    /**
     * Ends the current round, with no timeout and no pending steps left, then rebuilds the result
     * row from every round's isCorrect. Rounds that were never played show as wrong unless
     * isCorrect was set elsewhere.
     */
    override fun showAnswerResults() {
        handler.removeCallbacksAndMessages(null)
        audioPlayer.release()
        // endRound can also report the answer and schedule the next slide if this was the last
        // open round.
        endRound()

        gameResultLayout.removeAllViews()
        gameRounds.forEach {
            val resultIcon = if (it.isCorrect) R.drawable.consumer_kit_ic_correct
            else R.drawable.consumer_kit_ic_wrong
            addRoundResultView(gameResultLayout, resultIcon)
        }
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        onAnswerCheckedListener = actions.slideAnsweredCheckedListener
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun setNextListener(listener: OnNextListener) {
        onNextListener = listener
    }

    /**
     * This slide plays its own success sound in onItemClick.
     */
    override fun canParentPlayResultAudio(): Boolean {
        return false
    }

    override fun isContentValidationBroken() = FallingObjectsContentValidation(content).isValidationBroken()

    override fun bindSlide() {
        content.backgroundImage?.let {
            Image.loadTo(it, backgroundImageView)
        }

        // The grid needs the parent's measured size, so the game starts at once only if layout has
        // already happened; otherwise it starts on the first global layout pass.
        if (parentLayout.isLaidOut) {
            fallingObjectHelper.createGrid(parentLayout)
            setGameRounds(content)
            startGameRound()
        } else {
            parentLayout.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        //  grid needs the laid out size, so build it only once
                        parentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        fallingObjectHelper.createGrid(parentLayout)
                        setGameRounds(content)
                        startGameRound()
                    }
                })
        }

        sumTextView.text = pointsHelper.totalPointsString
    }

    @SuppressLint("ResourceType")
    internal fun setGameRounds(content: FallingObjectsContent) {
        // Builds one round per item. Each round holds its target item and up to count - 1 other
        // items, where count comes from getRoundObjectCount. Items with the same audio asset id as
        // the target are never used as distractors, so a tap matches the target by that id alone.
        // Example: with difficulty 5 and ten items, round 6 gets the target plus 3 others.
        gameRounds.clear()
        content.items.shuffled().forEachIndexed { index, fallingObject ->
            val roundItems = mutableListOf<FallingObject>()
            val upperNumber = getRoundObjectCount(content.gameProperties.gameDifficulty, index)
            content.items.shuffled()
                .filter { it.audio.assetId != fallingObject.audio.assetId }
                .take(upperNumber - 1)
                .forEach { roundItems.add(it) }

            // The target is added after the others and the list is shuffled again, so its position
            // in the round is random.
            roundItems.add(fallingObject)
            val gameRound = FallingObjectsGameRound(
                fallingObject.audio.assetId,
                roundItems.shuffled(),
                fallingObject.audio
            )
            gameRounds.add(gameRound)
        }

        // Only logged: points are looked up per round index, so a mismatch means some rounds may
        // have no points entry.
        if (gameRounds.size != pointsHelper.pointsSize) {
            ConsumerLog.i("gameRounds.size != pointsHelper.pointsSize")
        }
    }

    @SuppressLint("ResourceType")
    internal fun startGameRound() {
        // No round left to play means all were answered, and nothing starts.
        val gameRound = gameRounds.firstOrNull { !it.isAnswered }

        if (gameRound == null) {
            ConsumerLog.i("startGameRound() can't start when all gameRounds are answered")
            return
        }

        //  a round that is already playing is not started again
        if (isRoundPlaying) return
        isRoundPlaying = true
        isRoundAnswered = false

        // Clears what the previous round left behind without animation before new paths and views
        // are built.
        removeMovingViews()
        removeMovingObjectResult()

        setObjectPaths(gameRound.items)

        // Drops any audio repeat, timeout or end step still pending from the previous round, so it
        // cannot fire during this one.
        handler.removeCallbacksAndMessages(audioToken)
        handler.removeCallbacksAndMessages(endRoundToken)
        handler.removeCallbacksAndMessages(startRoundToken)

        // Audio and movement start together after the start delay. When the clip finishes,
        // repeatAudio plays it again after a second delay.
        handler.postAtTime({
            audioPlayer
                .setAudioFile(gameRound.audio.file)
                .setOnCompletionListener { repeatAudio(gameRound.audio.file) }
                .play()

            animateRoundViews(gameRound.items)
        }, audioToken, uptimeMillis(R.integer.consumer_kit_window_audio_start_delay))

        //  if nothing is clicked within 10 seconds after the start delay, the round ends as wrong
        handler.postAtTime({
            // Timeout path: the round is shown and scored as wrong, then the next round starts at
            // once. The order matters, because updatePoints must find this round while it is still
            // unanswered.
            addRoundResultView(gameResultLayout, R.drawable.consumer_kit_ic_wrong)
            updatePoints(false)
            endRound()
            startGameRound()
        }, startRoundToken, uptimeMillis(R.integer.consumer_kit_window_audio_start_delay) + 10000)
    }

    /**
     * Each object gets its own random path from a random grid start. The average length of these
     * paths goes to the helper before the animation duration is read in animateRoundViews.
     */
    private fun setObjectPaths(objects: List<FallingObject>) {
        roundPaths.clear()
        var sumMovingLength = 0f

        objects.forEach { _ ->

            //  random start point on the grid
            val startPointIndex = fallingObjectHelper.getRandomStartIndex()
            val gridPath = fallingObjectHelper.createPathOnGridIndexes(startPointIndex)
            val objectPath = fallingObjectHelper.createActualPath(gridPath)
            val length = fallingObjectHelper.getPathLength(objectPath)

            sumMovingLength += length

            roundPaths.add(objectPath)
        }

        fallingObjectHelper.setAverageLength(sumMovingLength / objects.size)
    }

    private fun animateRoundViews(objects: List<FallingObject>) {

        // Views are bound to paths by index, so a size mismatch stops the round's animation
        // entirely instead of pairing them wrongly.
        if (objects.size != roundPaths.size) {
            ConsumerLog.i("objects.size != roundPaths.size")
            return
        }

        val animations = mutableListOf<Animator>()

        objects.forEachIndexed { index, fallingObject ->
            val movingView = bindMovingView(fallingObject)
            movingViews.add(movingView)

            // Animates the view's X and Y properties together along the path, so the view follows
            // the path's points.
            val objectAnimator =
                ObjectAnimator.ofFloat(movingView, View.X, View.Y, roundPaths[index])
            animations.add(objectAnimator)
        }

        // All objects share one duration and a linear speed; they fade in when the set starts.
        objectsAnimatorSet = AnimatorSet().apply {
            duration =
                fallingObjectHelper.animationDuration(content.gameProperties)
            playTogether(animations)
            interpolator = LinearInterpolator()
            addListener(object : AnimatorListenerAbstract() {
                override fun onAnimationStart(animation: Animator) {
                    movingViews.showViewAnimation()
                }
            })
            start()
        }
    }

    @SuppressLint("ResourceType")
    private fun bindMovingView(obj: FallingObject): View {
        // Items without an image are shown as text. View.inflate with a parent attaches the new
        // view and returns the parent, so the new view is taken as the parent's last child.
        return if (obj.image == null) {
            View.inflate(context, R.layout.consumer_kit_layout_falling_object_item, parentLayout)
            parentLayout.getChildAt(parentLayout.childCount - 1).apply {
                (this as TextView).text = obj.text
                id = View.generateViewId()
                isClickable = true
                // The tag is the item's audio asset id; onItemClick compares it with the round's
                // target id and ignores views whose tag is not a Long.
                tag = obj.audio.assetId
                setOnClickListener { currentView -> onItemClick(currentView) }
            }
        } else {
            // Image items are square, sized by the grid helper, pivoted at their centre and start
            // fully transparent until showViewAnimation fades them in.
            ImageView(ContextThemeWrapper(context, R.style.ConsumerKit_Image)).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                Image.loadTo(obj.image, this)
            }.let {
                parentLayout.addView(it)
                val windowSize = fallingObjectHelper.movingViewSize
                it.id = View.generateViewId()
                (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                    width = windowSize
                    height = windowSize
                }.let { params ->
                    it.layoutParams = params
                }

                it.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                val pivot = windowSize / 2f
                it.pivotX = pivot
                it.pivotY = pivot
                it.alpha = 0f
                it.isClickable = true
                it.tag = obj.audio.assetId
                it.setOnClickListener { currentView -> onItemClick(currentView) }

                it
            }
        }
    }

    @SuppressLint("ResourceType")
    private fun onItemClick(clickedView: View) {
        // A second tap in the same round, or a tap after the round ended, is ignored.
        if (isRoundAnswered) {
            ConsumerLog.i("silent return: round is answered already")
            return
        }

        if (clickedView.tag !is Long) {
            ConsumerLog.i("silent return: view has no tag")
            return
        }

        //    important to save the view position!
        objectsAnimatorSet?.pause()
        val gameRound = gameRounds.firstOrNull { !it.isAnswered } ?: return
        // Removes every pending step, including the timeout and the audio repeat, so the only step
        // left for this round is the end step posted below.
        handler.removeCallbacksAndMessages(null)

        clickedView.isEnabled = false
        isRoundAnswered = true

        val gameItemId = gameRound.gameItemId
        val isClickItemId = clickedView.getTag()
        // The answer is correct only when the tapped view's tag equals the target's asset id.
        gameRound.isCorrect = isClickItemId is Long && gameItemId == isClickItemId

        val resultView = addMovingObjectResult(clickedView)

        //    show results
        if (gameRound.isCorrect) {

            //    add green check icon
            animateResultView(resultView, R.drawable.consumer_kit_ic_tick_big)

            addRoundResultView(gameResultLayout, R.drawable.consumer_kit_ic_correct)

            //    play correct answer audio
            audioPlayer.setAudioUri(getRawResourceUri(context, R.raw.consumer_kit_success)).play()
        } else {
            addRoundResultView(gameResultLayout, R.drawable.consumer_kit_ic_wrong)

            //   add red cross icon
            animateResultView(resultView, R.drawable.consumer_kit_ic_wrong_big)
        }

        // Must run before endRound marks the round answered, because it looks up the current round
        // by that flag.
        updatePoints(gameRound.isCorrect)

        interactiveSlideHelper.invokeUserFirstAction()

        //    round end runnable, started by result delay
        handler.postAtTime({
            endRound()
            startGameRound()
        }, endRoundToken, uptimeMillis(R.integer.consumer_kit_game_falling_object_result_delay))
    }

    /**
     * pointsHelper.onAnswer gets the round's index and returns the signed change. The text names
     * the target item and that change, turns red when the change is negative, shows at once and
     * hides after the points delay. Any earlier hide that is still pending is cancelled first, so
     * a fresh message is not hidden early.
     */
    private fun updatePoints(isCorrect: Boolean) {
        val gameRound = gameRounds.firstOrNull { !it.isAnswered }

        gameRound?.let { round ->
            val roundObject = round.items.first { it.audio.assetId == round.gameItemId }
            val pointsDiff = pointsHelper.onAnswer(isCorrect, gameRounds.indexOf(round))
            //    show the point difference to the consumer
            @SuppressLint("StringFormatMatches")
            val text =
                resources.getString(
                    R.string.consumer_kit_falling_object_result,
                    roundObject.text,
                    pointsDiff
                )

            roundTextView.text = text

            val textColor = if (pointsDiff < 0) R.color.consumer_kit_dark_red
            else R.color.consumer_kit_dark_color
            roundTextView.setTextColor(ContextCompat.getColor(context, textColor))

            handler.removeCallbacksAndMessages(pointHideDelayToken)

            handler.postAtTime({
                roundTextView.hideViewAnimation()
            }, pointHideDelayToken, uptimeMillis(R.integer.consumer_kit_game_falling_points_delay))

            roundTextView.showViewAnimation()
        }

        // The total is refreshed even if no open round was found.
        sumTextView.text = pointsHelper.totalPointsString
    }

    @SuppressLint("ResourceType")
    private fun addMovingObjectResult(movingView: View): ImageView {
        val resultView = ImageView(context).apply {
            id = objectResultViewId
            //    do not disable for animation
            isClickable = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        parentLayout.addView(resultView)

        ConstraintSet().apply {
            clone(parentLayout)
            constrainWidth(resultView.id, ConstraintSet.MATCH_CONSTRAINT)
            constrainHeight(resultView.id, ConstraintSet.MATCH_CONSTRAINT)
            connect(resultView.id, ConstraintSet.START, movingView.id, ConstraintSet.START)
            connect(resultView.id, ConstraintSet.END, movingView.id, ConstraintSet.END)
            connect(resultView.id, ConstraintSet.TOP, movingView.id, ConstraintSet.TOP)
            connect(resultView.id, ConstraintSet.BOTTOM, movingView.id, ConstraintSet.BOTTOM)
        }.applyTo(parentLayout)

        resultView.x = movingView.x
        resultView.y = movingView.y

        return resultView
    }

    /**
     * Finds the overlay by its fixed id; if there is none, nothing happens.
     */
    private fun removeMovingObjectResult() {
        parentLayout.getViewById(objectResultViewId)?.let {
            parentLayout.removeView(it)
        }
    }

    /**
     * Marks the current round answered and fades out its views, removing them once the fade ends.
     * When no round is left open, the answer is reported and the next slide is scheduled.
     */
    private fun endRound() {
        //    drop the round result
        gameRounds.firstOrNull { !it.isAnswered }?.apply {
            isAnswered = true
            removeMovingViews(true)
            removeMovingObjectResult()
        }

        isRoundPlaying = false
        // Set so taps during the fade-out are ignored until startGameRound clears it.
        isRoundAnswered = true

        gameRounds.firstOrNull { !it.isAnswered } ?: run {
            onAnswerCheckedListener?.answerChecked()
            delayedOnNextSlide()
        }
    }

    /**
     * Cancelling the set first stops the path animations; the views are then either faded out and
     * removed later, or detached at once.
     */
    private fun removeMovingViews(animate: Boolean = false) {

        objectsAnimatorSet?.cancel()

        if (animate) movingViews.forEach {
            it.hideViewAnimation(true)
        }
        else {
            movingViews.forEach {
                //  important to remove listeners first!
                it.removeAnimatorAndListeners()
                parentLayout.removeView(it)
            }
        }

        movingViews.clear()
    }

    /**
     * Posted without a token, so only a removal of every pending step cancels it, as in onDestroy
     * or a later click.
     */
    private fun delayedOnNextSlide() {
        if (onNextListener != null) handler.postAtTime({
            onNextListener?.onNextSlide()
        }, SystemClock.uptimeMillis() + getIntegerLong(context, R.integer.consumer_kit_game_next_slide_normal))
    }

    /**
     * Posted under the audio token, so startGameRound and the click handling cancel a repeat that
     * is still pending.
     */
    internal fun repeatAudio(file: String) {
        handler.postAtTime({
            audioPlayer.setAudioFile(file)
                .play()
        }, audioToken, uptimeMillis(R.integer.consumer_kit_window_second_audio_delay))
    }

    /**
     * Appends one icon per round to the result row, in the order the rounds end.
     */
    private fun addRoundResultView(parent: FlexboxLayout, icon: Int) {
        val resultIcon = ImageView(context).apply {
            setImageResource(icon)
            layoutParams = FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT
            )
        }
        parent.addView(resultIcon)
    }

    private fun List<View>.showViewAnimation() {
        forEach { it.showViewAnimation() }
    }

    private fun animateResultView(resultView: ImageView, resultIcon: Int) {
        resultView.setImageResource(resultIcon)
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f

        // Tracked while fading so onDestroy can stop it; the entry is removed when the fade ends.
        mapOfViewsAnimating[resultView.id] = resultView

        resultView.animate()
            .alpha(1f)
            .setDuration(getIntegerLong(context, R.integer.consumer_kit_show_answer_icon))
            .setListener(object : AnimatorListenerAbstract() {
                override fun onAnimationCancel(animation: Animator) {
                    //    remove only listeners
                    animation.removeAllListeners()
                }

                override fun onAnimationEnd(animation: Animator) {
                    mapOfViewsAnimating.remove(resultView.id)
                    //    important
                    animation.removeAllListeners()
                }
            })
            .start()
    }

    /**
     * Registers the view in mapOfViewsAnimating and fades it to full opacity; the entry is removed
     * only when the fade ends, not when it is cancelled.
     */
    private fun View.showViewAnimation() {
        mapOfViewsAnimating[this.id] = this

        animate()
            .alpha(1f)
            .setDuration(getIntegerLong(context, R.integer.consumer_kit_hide_animation))
            .setListener(object : AnimatorListenerAbstract() {
                override fun onAnimationCancel(animation: Animator) {
                    animation.removeAllListeners()
                }

                override fun onAnimationEnd(animation: Animator) {
                    animation.removeAllListeners()
                    mapOfViewsAnimating.remove(this@showViewAnimation.id)
                }
            })
            .start()
    }

    /**
     * Fades the view out; with removeFromParent the view is also detached, but only after the fade
     * completes, so a cancelled fade leaves it in place.
     */
    private fun View.hideViewAnimation(removeFromParent: Boolean = false) {
        mapOfViewsAnimating[this.id] = this

        animate()
            .alpha(0f)
            .setDuration(getIntegerLong(context, R.integer.consumer_kit_hide_animation))
            .setListener(object : AnimatorListenerAbstract() {
                override fun onAnimationCancel(animation: Animator) {
                    animation.removeAllListeners()
                }

                override fun onAnimationEnd(animation: Animator) {
                    animation.removeAllListeners()
                    mapOfViewsAnimating.remove(this@hideViewAnimation.id)
                    if (removeFromParent) parentLayout.removeView(this@hideViewAnimation)
                }
            })
            .start()
    }

    /**
     * Absolute uptime for postAtTime: now plus the delay stored in the given integer resource.
     */
    private fun uptimeMillis(resId: Int): Long {
        return SystemClock.uptimeMillis() + getIntegerLong(context, resId)
    }

    /**
     * Object count per round grows with the round index for difficulties 5 and 7; any other value
     * keeps three objects. Example: difficulty 7, round index 5 falls in the index 4 or more step
     * and gets 5 objects, while difficulty 5 at the same index gets 4.
     */
    private fun getRoundObjectCount(gameDifficulty: Int, roundIndex: Int): Int {
        return when (gameDifficulty) {
            5 -> {
                when {
                    roundIndex >= 8 -> 5
                    roundIndex >= 4 -> 4
                    else -> 3
                }
            }
            7 -> {
                when {
                    roundIndex >= 8 -> 7
                    roundIndex >= 6 -> 6
                    roundIndex >= 4 -> 5
                    roundIndex >= 2 -> 4
                    else -> 3
                }
            }
            else -> {
                3
            }
        }
    }
}
