/*
 * Runs a bingo slide. Once the parent has a size, it fills a square grid of text or image cells,
 * then announces one item at a time by audio after a delay. Tapping the announced cell marks it,
 * and the game ends when a row, column or diagonal is fully marked. State is shared through
 * bingoViewItems, whose order matches the grid's child order, and bingoAudioItems, whose first
 * element is the current target mirrored in selectedItemId. The handler runs both the
 * announcements and the delayed move to the next slide.
 */
package de.dortevo.university.consumerkit.slide.game.bingo

import android.animation.Animator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.gridlayout.widget.GridLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.GameAnswer
import de.dortevo.university.consumerkit.consumer.OnNextListener
import de.dortevo.university.consumerkit.slide.NextSlide
import de.dortevo.university.consumerkit.util.AnimatorListenerAbstract
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.getIntegerLong
import de.dortevo.university.consumerkit.util.getRawResourceUri
import de.dortevo.university.consumerkit.util.removeAnimatorAndListeners
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.BooleanAnswerValidation
import java.util.Date

class BingoGameViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: BingoGameContent
) : BaseViewHolder<BingoGameContent, GameAnswer>, NextSlide {
    /**
     * Side length in pixels of every cell, computed by calculateItemSize. It also sizes the result
     * icon.
     */
    private var gridItemSize = 0

    private val context: Context = parentLayout.context
    private val audioPlayer: SlideAudioPlayerImpl by lazy { SlideAudioPlayerImpl(context) }
    private val lottieViewId: Int by lazy { View.generateViewId() }
    /**
     * Keyed by view id, so animating the same view again replaces its entry. onDestroy walks this
     * map to stop running animations.
     */
    private val mapOfViewsAnimating: MutableMap<Int, View> by lazy { mutableMapOf() }

    /**
     * Index i holds the item bound to grid child i. The win checks do index arithmetic on this
     * list and depend on that match.
     */
    private val bingoViewItems: MutableList<BingoViewItem> by lazy { mutableListOf() }
    /**
     * Announcement queue. Element 0 is the item being announced and the only one a tap can score
     * on.
     */
    internal val bingoAudioItems: MutableList<BingoItem> by lazy { mutableListOf() }

    internal var hasGameFinished = false
    private var onNextListener: OnNextListener? = null

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Announcement callbacks carry this token so pause and new announcements can cancel them
     * without removing the untokened next-slide callback.
     */
    private val audioToken: String = "audio_token"

    /**
     * -1 until playAudioDelayed sets it from the head of the queue.
     */
    private var selectedItemId = -1L

    init {
        // Properties initialize in declaration order, so this runs before the findViewById
        // properties below. If it ran after them, those lookups would return null.
        View.inflate(context, R.layout.consumer_kit_bingo_game, parentLayout)
    }

    //UI Elements
    private val bingoGridLayout = parentLayout.findViewById<GridLayout>(R.id.bingoGrid)
    private val answerResultImageView = parentLayout.findViewById<ImageView>(R.id.answerResultImageView)
    private val resultLayout: FrameLayout = parentLayout.findViewById(R.id.resultLayout)

    /**
     * The validation is built with true, so isCorrect and score do not depend on play. Only
     * GameAnswer records whether a bingo was reached.
     */
    override fun getAnswer(): Answer<GameAnswer> {
        val validation = BooleanAnswerValidation(true)
        return Answer(
            slideId = content.slideId,
            answer = GameAnswer(hasGameFinished),
            answeredAt = Date(),
            isCorrect = validation.isAnswerValid(),
            score = validation.answerScore()
        )
    }

    override fun getSlideLifecycleListener(): SlideLifecycleListener {
        return object : SlideLifecycleListener {
            override fun onSlidePause() {
                // Stops sound and cancels pending announcements. A scheduled next-slide callback
                // has no token and stays queued.
                audioPlayer.release()
                handler.removeCallbacksAndMessages(audioToken)
            }

            // The announcement that the pause cancelled starts again, unless the game is over.
            override fun onSlideResume() {
                if (!hasGameFinished && bingoAudioItems.isNotEmpty()) playAudioDelayed()
            }

            override fun onDestroy() {
                audioPlayer.release()
                for ((_, view) in mapOfViewsAnimating) {
                    view.removeAnimatorAndListeners()
                }
                mapOfViewsAnimating.clear()
                bingoViewItems.clear()
                // A null token removes every callback and message, including the pending
                // next-slide post.
                handler.removeCallbacksAndMessages(null)
                onNextListener = null
            }
        }
    }

    override fun isContentValidationBroken() = BingoGameContentValidation(content).isValidationBroken()

    /**
     * Resets a previous round, including a win animation found by the stable lazily generated
     * lottieViewId. Cell sizes are derived from the parent's width and height, which are 0 before
     * layout, so building the grid waits for layout when needed.
     */
    override fun bindSlide() {
        hasGameFinished = false
        bingoGridLayout.removeAllViews()
        bingoGridLayout.isEnabled = true
        bingoGridLayout.alpha = 1f
        parentLayout.findViewById<View>(lottieViewId)?.let { parentLayout.removeView(it) }
        beginAudioGame()
        if (parentLayout.isLaidOut) {
            addGameView(content.items, content.gameProperties.layoutType)
            bindGameItems(content.items, content.gameProperties)
        } else parentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first so later layout passes do not add a second set
                // of cells.
                parentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                addGameView(content.items, content.gameProperties.layoutType)
                bindGameItems(content.items, content.gameProperties)
            }
        })
    }

    override fun setNextListener(listener: OnNextListener) {
        onNextListener = listener
    }

    internal fun addGameView(items: List<BingoItem>, layoutType: String) {
        // Exactly 25 items give a 5x5 grid and any other count gives 4 columns, for example 16
        // items give 4x4. Rows always equal columns, and the win checks assume a square.
        bingoGridLayout.columnCount = if (items.size == 25) 5 else 4
        bingoGridLayout.rowCount = bingoGridLayout.columnCount
        calculateItemSize()
        repeat(items.size) { index ->
            addGridItemView(index, layoutType)
        }
        val layoutParams = answerResultImageView.layoutParams as FrameLayout.LayoutParams
        // The result icon spans two and a half cells. For example, a 200 px cell gives a 500 px
        // square icon.
        layoutParams.height = (gridItemSize * 2.5).toInt()
        layoutParams.width = layoutParams.height
        answerResultImageView.layoutParams = layoutParams
    }

    private fun calculateItemSize() {
        val resources = context.resources
        // The total gap is one 6dp spacing per column plus one xxs spacing. For example, with 18
        // px and 12 px and 5 columns the gap is 102 px, and the same amount is taken from both
        // width and height.
        val sumOfInterSpace = resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_6dp) * bingoGridLayout.columnCount +
                resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxs)
        val parentMaxWidth = parentLayout.width - sumOfInterSpace
        val parentMaxHeight = parentLayout.height - sumOfInterSpace
        val widthItemSize = parentMaxWidth / bingoGridLayout.columnCount
        val heightItemSize = parentMaxHeight / bingoGridLayout.rowCount
        val defaultItemSize = resources.getDimensionPixelSize(R.dimen.consumer_kit_bingo_game_item_size)
        // The cell is the smallest of the width share, the height share and the default size. For
        // example, width 1080 gives (1080−102)/5 = 195, height 900 gives 159, and a default of 180
        // means 159 is used.
        gridItemSize = heightItemSize.coerceAtMost(widthItemSize.coerceAtMost(defaultItemSize))
    }

    private fun addGridItemView(gridIndex: Int, layoutType: String) {
        // Only the exact string "TEXT" selects the text cell. Any other value uses the image cell.
        val gridItemLayout: FrameLayout = if (layoutType == "TEXT")
            inflateView(R.layout.consumer_kit_bingo_game_text, gridIndex)
        else
            inflateView(R.layout.consumer_kit_bingo_game_image, gridIndex)
        gridItemLayout.id = View.generateViewId()
        setGridItemSize(gridItemLayout)
    }

    private fun inflateView(layoutId: Int, gridIndex: Int): FrameLayout {
        // View.inflate with a root attaches the new cell to the grid and returns the grid itself.
        // The cell is therefore fetched by index, which works because the grid was emptied and
        // cells are appended in index order.
        View.inflate(context, layoutId, bingoGridLayout)
        return bingoGridLayout.getChildAt(gridIndex) as FrameLayout
    }

    private fun setGridItemSize(gridItemLayout: View) {
        val gridParams = gridItemLayout.layoutParams as GridLayout.LayoutParams
        gridParams.width = gridItemSize
        gridParams.height = gridItemSize
        gridItemLayout.layoutParams = gridParams
    }

    internal fun bindGameItems(items: List<BingoItem>, properties: BingoProperties) {
        bingoViewItems.clear()
        // Only display order is shuffled here. Announcement order is shuffled separately in
        // beginAudioGame.
        val orderedList = if (properties.shuffle) items.shuffled() else items
        orderedList.forEachIndexed { index, item ->
            bindGridItem(item, index, properties.layoutType)
        }
    }

    private fun bindGridItem(gameItem: BingoItem, gridIndex: Int, layoutType: String) {
        val gridItemLayout = bingoGridLayout.getChildAt(gridIndex) as FrameLayout
        if (layoutType == "TEXT") {
            val textView = gridItemLayout.findViewById<TextView>(R.id.itemTextView)
            // Text cells require non-null text, and a null here throws.
            val text = gameItem.text!!
            // The size is chosen from the trimmed length, while the untrimmed text is displayed.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(text.trim().length.getTextSizeRelativeToStringLength())
            )
            textView.text = gameItem.text
        } else {
            val image = gameItem.image!!
            val imageView = gridItemLayout.findViewById<ImageView>(R.id.itemImageView)
            Image.loadWithCornerTo(image, imageView, R.dimen.consumer_kit_corner_3dp)
        }
        // The tag carries the item id back to onItemClick.
        gridItemLayout.tag = gameItem.id
        gridItemLayout.isEnabled = true
        // Clears the marked-circle overlay left from a previous round.
        gridItemLayout.foreground = null
        gridItemLayout.setOnClickListener { onItemClick(it.tag as Long) }
        bingoViewItems.add(BingoViewItem(gridItemLayout, gameItem, false))
    }

    @DimenRes
    private fun Int.getTextSizeRelativeToStringLength(): Int {
        // For example, "CAT" has length 3 and gets size_3. Lengths 0 and 7 or more get the
        // smallest size.
        return when (this) {
            1, 2 -> R.dimen.consumer_kit_bingo_letter_size_2
            3 -> R.dimen.consumer_kit_bingo_letter_size_3
            4 -> R.dimen.consumer_kit_bingo_letter_size_4
            5 -> R.dimen.consumer_kit_bingo_letter_size_5
            6 -> R.dimen.consumer_kit_bingo_letter_size_6
            else -> R.dimen.consumer_kit_bingo_letter_smallest
        }
    }

    private fun onItemClick(itemId: Long) {
        // The first item with a matching id is used, and the call throws if none matches.
        val item = bingoViewItems.find { it.bingoItem.id == itemId }!!
        when {
            // A tap on any cell other than the announced one counts as wrong.
            // hasGameFinishedOnItem marks the item as a side effect, so it is already marked when
            // answerCorrect runs.
            item.bingoItem.id != selectedItemId -> answerWrong()
            hasGameFinishedOnItem(item) -> gameFinished(item)
            else -> answerCorrect(item)
        }
    }

    private fun hasGameFinishedOnItem(item: BingoViewItem): Boolean {
        // The tapped cell is marked before checking so it counts toward its own line.
        item.isBingo = true
        val itemOnIndex = bingoViewItems.indexOf(item)
        val count = bingoGridLayout.columnCount
        // Both diagonals are checked whatever the tapped position.
        return isHorizontalFinished(itemOnIndex, count)  || isVerticalFinished(itemOnIndex, count)
                ||isDownDiagonalFinished(count) ||isUpDiagonalFinished(count)
    }

    private fun isHorizontalFinished(itemOnIndex: Int, count: Int): Boolean {
        // For example, index 7 with 4 columns gives rowStart 4, so cells 4 to 7 are checked.
        val rowStart = (itemOnIndex / count) * count
        val rowEndExclusive = rowStart + count
        for (i in rowStart until rowEndExclusive) {
            val item = bingoViewItems[i]
            if (!item.isBingo) return false
        }
        return true
    }

    private fun isVerticalFinished(itemOnIndex: Int, count: Int): Boolean {
        val firstElementPosition = itemOnIndex % count
        // For example, index 9 with count 4 gives first 1 and last 16−3 = 13. Since last−first is
        // count·(count−1), the modulo term is 0 and the loop visits 1, 5, 9 and 13.
        val lastElementPosition = (count * count) - (count - firstElementPosition)
        if (firstElementPosition <= lastElementPosition) {
            for (index in firstElementPosition..
                    (lastElementPosition - (lastElementPosition - firstElementPosition) % count) step count) {
                if (bingoViewItems[index].isBingo.not()) return false
                // The loop returns true once the bottom cell of the column is reached and marked.
                if (index == (lastElementPosition - (lastElementPosition - firstElementPosition) % count))
                    return true
            }
        }
        return true
    }

    private fun isDownDiagonalFinished(columnCount: Int): Boolean {
        // The index advances by count+1 each step, so with count 4 it visits 0, 5, 10 and 15.
        var diagonalItem = 0
        repeat(columnCount) {
            if (bingoViewItems[it + diagonalItem].isBingo.not()) return false
            diagonalItem += columnCount
        }
        return true
    }

    private fun isUpDiagonalFinished(columnCount: Int): Boolean {
        // The walk starts at the bottom-left cell and moves up-right by count−1 each step, so with
        // count 4 it visits 12, 9, 6 and 3, and with count 5 it visits 20, 16, 12, 8 and 4.
        var diagonalItem = columnCount * columnCount - columnCount
        repeat(columnCount) {
            if (bingoViewItems[it + diagonalItem].isBingo.not()) return false
            diagonalItem -= columnCount
        }
        return true
    }

    private fun beginAudioGame() {
        bingoAudioItems.clear()
        // Announcement order is independent of the grid order.
        bingoAudioItems.addAll(content.items.shuffled())
        playAudioDelayed()
    }

    private fun answerCorrect(bingoViewItem: BingoViewItem) {
        bingoViewItem.isBingo = true
        bingoViewItem.frameLayout.foreground = ContextCompat.getDrawable(context, R.drawable.consumer_kit_shape_circle_blue)
        bingoViewItem.frameLayout.isEnabled = false
        // Removing the item makes the next queue element the new target for playAudioDelayed.
        bingoAudioItems.remove(bingoViewItem.bingoItem)
        animateResultView(R.drawable.consumer_kit_ic_tick_big)
        // The success sound plays at once, while the next announcement waits for the configured
        // delay.
        audioPlayer.setAudioUri(getRawResourceUri(context, R.raw.consumer_kit_success)).play()
        playAudioDelayed()
    }

    private fun answerWrong() {
        animateResultView(R.drawable.consumer_kit_ic_wrong_big)
        // Reshuffling means the next announcement may name a different item, and selectedItemId
        // follows it.
        bingoAudioItems.shuffle()
        playAudioDelayed()
    }

    private fun gameFinished(bingoViewItem: BingoViewItem) {
        bingoGridLayout.isEnabled = false
        bingoViewItems.forEach { it.frameLayout.isEnabled = false }
        bingoGridLayout.alpha = 0.6f
        hasGameFinished = true
        // Cancels announcements so none plays over the win sound.
        handler.removeCallbacksAndMessages(audioToken)
        bingoViewItem.frameLayout.foreground = ContextCompat.getDrawable(context, R.drawable.consumer_kit_shape_circle_blue)
        playLottieAnimation(lottieViewId)
        audioPlayer.setAudioUri(getRawResourceUri(context, R.raw.consumer_kit_bingo)).play()
        // The next slide is scheduled only if a listener exists now. The callback rechecks it
        // because onDestroy clears it to null.
        if (onNextListener != null) {
            handler.postAtTime( {
                onNextListener?.onNextSlide()
            }, uptimeMillis(R.integer.consumer_kit_game_next_slide_long))
        }
    }

    private fun playAudioDelayed() {
        // The target changes immediately, so taps are judged against the new item before its audio
        // has played.
        selectedItemId = bingoAudioItems[0].id
        // Keeps at most one announcement pending.
        handler.removeCallbacksAndMessages(audioToken)
        handler.postAtTime({
            // The completion callback reads the queue head when playback ends and schedules one
            // repeat of that file.
            audioPlayer.setAudioFile(bingoAudioItems[0].audio.file)
                .setOnCompletionListener { repeatAudio(bingoAudioItems[0].audio.file) }
                .play()
        }, audioToken, uptimeMillis(R.integer.consumer_kit_bingo_audio_delay))
    }

    /**
     * The repeat is posted with audioToken, so pause, a win or a new announcement cancels it.
     */
    internal fun repeatAudio(file: String) {
        handler.postAtTime({
            audioPlayer.setAudioFile(file).play()
        }, audioToken, uptimeMillis(R.integer.consumer_kit_window_second_audio_delay))
    }

    private fun animateResultView(@DrawableRes resultIcon: Int) {
        answerResultImageView.setImageResource(resultIcon)
        resultLayout.visibility = View.VISIBLE
        resultLayout.alpha = 0f
        // Registered so onDestroy can stop it.
        mapOfViewsAnimating[resultLayout.id] = resultLayout
        resultLayout.animate()
            .alpha(1f)
            .setDuration(getIntegerLong(context, R.integer.consumer_kit_show_answer_icon))
            .setListener(object : AnimatorListenerAbstract() {
                // On cancel, the listeners are dropped so the fade-out is not chained.
                override fun onAnimationCancel(animation: Animator) = animation.removeAllListeners()
                override fun onAnimationEnd(animation: Animator) {
                    // A completed fade-in chains straight into the fade-out.
                    hideViewAnimation(resultLayout)
                    animation.removeAllListeners()
                }
            })
            .start()
    }

    private fun hideViewAnimation(view: View) {
        mapOfViewsAnimating[view.id] = view
        view.animate()
            .alpha(0f)
            .setDuration(getIntegerLong(context, R.integer.consumer_kit_hide_animation))
            .setListener(object : AnimatorListenerAbstract() {
                override fun onAnimationCancel(animation: Animator) = animation.removeAllListeners()
                override fun onAnimationEnd(animation: Animator) {
                    // The layout is hidden after the fade. The next animateResultView call makes
                    // it visible again from alpha 0.
                    view.visibility = View.GONE
                    animation.removeAllListeners()
                }
            })
            .start()
    }

    private fun playLottieAnimation(viewId: Int) {
        val winAnimation = LottieAnimationView(context)
        // The view must be a child with its id set before clone copies the layout, so the four
        // parent connections with MATCH_CONSTRAINT make it fill the parent.
        parentLayout.addView(winAnimation)
        winAnimation.id = viewId
        val animationConstraints = ConstraintSet()
        animationConstraints.clone(parentLayout)
        animationConstraints.constrainWidth(winAnimation.id, ConstraintSet.MATCH_CONSTRAINT)
        animationConstraints.constrainHeight(winAnimation.id, ConstraintSet.MATCH_CONSTRAINT)
        animationConstraints.connect(winAnimation.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        animationConstraints.connect(winAnimation.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        animationConstraints.connect(winAnimation.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        animationConstraints.connect(winAnimation.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        animationConstraints.applyTo(parentLayout)
        winAnimation.setAnimation(R.raw.consumer_kit_lottie_bingo)
        winAnimation.repeatMode = LottieDrawable.RESTART
        winAnimation.playAnimation()
    }

    /**
     * postAtTime takes an absolute uptime, so the configured delay is added to the current uptime.
     */
    private fun uptimeMillis(resourceId: Int) = SystemClock.uptimeMillis() + getIntegerLong(context, resourceId)
}
