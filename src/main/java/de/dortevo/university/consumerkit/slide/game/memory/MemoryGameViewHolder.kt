package de.dortevo.university.consumerkit.slide.game.memory

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.gridlayout.widget.GridLayout

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.GameAnswer
import de.dortevo.university.consumerkit.consumer.OnNextListener
import de.dortevo.university.consumerkit.slide.NextSlide
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.getIntegerLong
import de.dortevo.university.consumerkit.util.getRawResourceUri
import de.dortevo.university.consumerkit.util.removeAnimatorAndListeners
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.BooleanAnswerValidation

import java.util.Date

/**
 * MemoryGameViewHolder
 *
 * @param parentLayout is the [ConstraintLayout] of the slide
 * @param content is the content of the slide
 *
 * The [MemoryGameViewHolder] is a ViewHolder for implementing the Memory Game slide
 */
public class MemoryGameViewHolder(
    private val parentLayout: ConstraintLayout,
    public override val content: MemoryGameContent
) : BaseViewHolder<MemoryGameContent, GameAnswer>, NextSlide {

    /**
     * The context of an activity which is passed from parentView's context
     */
    private val context: Context = parentLayout.context

    /**
     * An instance of Android [Resources] to access application specific resources
     */
    private val resources: Resources = context.resources

    /**
     * A lazily initialized instance of [SlideAudioPlayerImpl]
     */
    private val audioPlayer: SlideAudioPlayerImpl by lazy { SlideAudioPlayerImpl(context) }

    /**
     * A [MemorySelectedPair] for holding the information of the currently selected pair
     */
    private val selectedPair: MemorySelectedPair by lazy { MemorySelectedPair() }

    /**
     * A Handler associated with the main thread Looper
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * A [Map] used to handle views that have to animate
     */
    private val mapOfViewsAnimating: MutableMap<Int, View> by lazy { mutableMapOf() }

    /**
     * Get memory layout GridLayout
     */
    private val memoryGridLayout: GridLayout

    /**
     * Get the result ImageView to display the answer status
     */
    private val answerResultImageView: ImageView

    /**
     * The count of grid items that have already been matched
     */
    private var countOfViewsFound = 0

    /**
     * True while a card's audio plays and its pair check is still waiting
     */
    private var isCardAudioPlaying = false

    /**
     * The size of the items that shown on the grid
     */
    private var gridItemSize = 0

    /**
     * The listener used to notify the StartSlide that an answer has been selected i.e. to go next slide
     */
    private var onNextListener: OnNextListener? = null

    init {
        ConstraintLayout.inflate(context, R.layout.consumer_kit_memory_game, parentLayout)
        memoryGridLayout = parentLayout.findViewById(R.id.memoryGrid)
        answerResultImageView = parentLayout.findViewById(R.id.pairResultImageView)
    }

    /**
     * Validate the [MemoryGameViewHolder]'s content
     *
     * @return true if it is broken otherwise false
     */
    override fun isContentValidationBroken(): Boolean {
        return MemoryGameContentValidation(content).isValidationBroken()
    }

    /**
     * Implementation of the [BaseViewHolder] bindSlide() method
     *
     * This is lazy way to know the view width and height and based on that calculate the size of the icons
     * After a global layout event
     */
    override fun bindSlide() {
        val greatGreatGrandParent = parentLayout
        // Before layout the parent's width and height are 0, which would make every card size 0,
        // so sizing waits for the first layout pass.
        if (greatGreatGrandParent.isLaidOut) {
            initGrid(content.items)
            bindGameItems(content.items, content.gameProperties.layoutType)
        } else {
            greatGreatGrandParent.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The global layout listener fires on every layout pass, so it removes itself
                    // to build the grid only once.
                    greatGreatGrandParent.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    initGrid(content.items)
                    bindGameItems(content.items, content.gameProperties.layoutType)
                }
            })
        }
    }

    /**
     * A NextSlideListener to notify the [StartSlide] - last slide consumer - that the answer from the
     * user has been got so that the [StartSlide] can create the Next Slide
     */
    override fun setNextListener(listener: OnNextListener) {
        this.onNextListener = listener
    }

    /**
     * Calculates the column count and the row count of the [memoryGridLayout]
     */
    internal fun initGrid(items: List<MemoryItem>) {
        memoryGridLayout.columnCount = 4
        // The grid holds two cards per item in 4 columns, so 8 items give 16 cells in 4 rows and 6
        // items give 12 cells in 3 rows. Any other count gets 2 rows, which fits 4 items (8
        // cells).
        memoryGridLayout.rowCount = when (items.size) {
            8 -> 4
            6 -> 3
            else -> 2
        }
        calculateItemSize()
    }

    /**
     * Calculates the size for [memoryGridLayout] children
     */
    private fun calculateItemSize() {
        // The same reserved amount is taken off both the width and the height.
        val grandParentHorizontalPadding =
            resources.getDimensionPixelSize(R.dimen.consumer_kit_code_10) * 3
        val width = parentLayout.width - grandParentHorizontalPadding
        val height = parentLayout.height - grandParentHorizontalPadding
        val availableGridItemWidth = width / memoryGridLayout.columnCount
        val availableGridItemHeight = height / memoryGridLayout.rowCount
        val maxGridItemSize =
            resources.getDimensionPixelSize(R.dimen.consumer_kit_memory_game_item_size)
        // Cards are square and take the smallest of the per-cell width, the per-cell height and
        // the maximum size. For example, a 1000x600 px parent with 30 px reserved and 4x4 cells
        // gives 242 wide and 142 high, so a 200 px maximum yields 142.
        gridItemSize =
            minOf(availableGridItemHeight, minOf(availableGridItemWidth, maxGridItemSize))
    }

    /**
     * Recreate the View hierarchy of the components [memoryGridLayout]
     *
     * @param items is a List of [MemoryItem] that holds the items of the memory game
     * @param layoutType is a String describing the layout type of the memory game
     */
    internal fun bindGameItems(items: List<MemoryItem>, layoutType: String) {
        // Clearing the grid keeps child indices equal to gridIndex and makes childCount equal to
        // the number of cards bound here, which checkGameStatus and getAnswer rely on.
        memoryGridLayout.removeAllViews()
        val gameItems = getGridShuffledItemPairs(items, layoutType)
        gameItems.forEachIndexed { index, gameItem ->
            bindGridItem(gameItem, index, layoutType)
        }
        handleGameItemsPreview()
    }

    /**
     * Returns a shuffled list of [MemoryItem] that holds every item twice. For the TEXT_TO_IMAGE
     * layout one copy keeps only the image and the other one only the text.
     *
     * @param items is a List of [MemoryItem] that holds the items of the memory game
     * @param layoutType is a String value describing the layout type
     */
    private fun getGridShuffledItemPairs(
        items: List<MemoryItem>,
        layoutType: String
    ): List<MemoryItem> {

        // Both copies of an item keep the same id, which becomes the view tag. In TEXT_TO_IMAGE
        // the first copy has only the image and the second only the text.
        val firstGameItems: MutableList<MemoryItem> = ArrayList()
        val secondGameItems: MutableList<MemoryItem> = ArrayList()

        items.forEach {
            firstGameItems.add(
                when (layoutType) {
                    "TEXT_TO_IMAGE" -> {
                        MemoryItem(
                            id = it.id,
                            audio = it.audio,
                            image = it.image
                        )
                    }
                    else -> {
                        it
                    }
                }
            )
        }
        firstGameItems.shuffle()

        items.forEach {
            secondGameItems.add(
                when (layoutType) {
                    "TEXT_TO_IMAGE" -> {
                        MemoryItem(
                            id = it.id,
                            audio = it.audio,
                            text = it.text
                        )
                    }
                    else -> {
                        it
                    }
                }
            )
        }
        secondGameItems.shuffle()

        val gridShuffledItemPairs = mutableListOf<MemoryItem>()

        gridShuffledItemPairs.addAll(firstGameItems)
        gridShuffledItemPairs.addAll(secondGameItems)

        // Each copy list is shuffled, then the combined list is shuffled again so the two copies
        // are mixed across the whole grid.
        gridShuffledItemPairs.shuffle()

        return gridShuffledItemPairs
    }

    /**
     * Based on the layout type this method inflating one of the two layouts,
     * according the layout type being image-text or text-text.
     *
     * Also binds the image or text to the inflated layout and also assigns a unique id and a tag to the inflated layout.
     *
     * Adds an On-Click listener to the cover image of the inflated layout.
     *
     * @param gameItem is a [MemoryItem] that holds either an image or a text
     * @param gridIndex corresponds to the current index position of the view within the [memoryGridLayout]
     * @param layoutType is a String value describing the layout type
     */
    private fun bindGridItem(gameItem: MemoryItem, gridIndex: Int, layoutType: String) {
        val itemParentLayout = when (layoutType) {
            "TEXT_TO_TEXT", "TEXT_TO_IMAGE" -> {
                // In TEXT_TO_IMAGE the text copy goes to the text layout and the image-only copy,
                // whose text is null, goes to the image layout.
                if (layoutType == "TEXT_TO_TEXT" || gameItem.text != null) {
                    inflateView(R.layout.consumer_kit_memory_game_text, gridIndex).also {
                        val itemTextView = it.findViewById<TextView>(R.id.itemTextView)
                        itemTextView.text = gameItem.text
                    }
                } else {
                    inflateView(R.layout.consumer_kit_memory_game_image, gridIndex).also {
                        val itemImageView = it.findViewById<ImageView>(R.id.itemImageView)
                        // Throws if an image-layout item has no image.
                        Image.loadWithCornerTo(gameItem.image!!, itemImageView, R.dimen.consumer_kit_corner_3dp)
                    }
                }
            }
            else -> {
                inflateView(R.layout.consumer_kit_memory_game_image, gridIndex).also {
                    val itemImageView = it.findViewById<ImageView>(R.id.itemImageView)
                    Image.loadWithCornerTo(gameItem.image!!, itemImageView, R.dimen.consumer_kit_corner_3dp)
                }
            }
        }

        setGridItemSize(itemParentLayout)
        // mapOfViewsAnimating is keyed by view id, so every card needs its own id to avoid
        // overwriting another card's entry.
        itemParentLayout.id = View.generateViewId()
        itemParentLayout.tag = gameItem.id
        val coverImageView = itemParentLayout.findViewById<ImageView>(R.id.coverImageView)

        coverImageView.setOnClickListener {
            onItemClick(itemParentLayout, gameItem)
        }
    }

    /**
     * This method inflates the layout and adds the resulted
     * layout to the memoryGridLayout layout manager
     *
     * @param layout is an Integer describing the layout resource to be inflated
     * @param gridIndex corresponds to the index position of the view within the [memoryGridLayout]
     */
    private fun inflateView(layout: Int, gridIndex: Int): ViewFlipper {
        View.inflate(context, layout, memoryGridLayout)
        // Fetching by index works only because the grid was emptied first and items are inflated
        // in index order, so the new view is always the child at gridIndex.
        return memoryGridLayout.getChildAt(gridIndex) as ViewFlipper
    }

    /**
     * This method sets the view grid size
     *
     * @param itemParentLayout is the [FrameLayout] for setting the width and height of [GridLayout]
     */
    private fun setGridItemSize(itemParentLayout: FrameLayout) {
        val params = itemParentLayout.layoutParams as GridLayout.LayoutParams
        params.width = gridItemSize
        params.height = gridItemSize
        itemParentLayout.layoutParams = params
    }

    /**
     * This method is invoked when one of the item's is clicked
     *
     * @param itemParentLayout is a [ViewFlipper] containing the layout resulting from the clicked view
     * @param gameItem is a [MemoryItem] containing the type of data of the clicked item
     */
    private fun onItemClick(itemParentLayout: ViewFlipper, gameItem: MemoryItem) {

        // Taps are ignored while a full pair waits for its result animation, and a second tap on
        // the first card does not count as the second pick.
        if (!selectedPair.isPairCompleted() && selectedPair.firstItemView != itemParentLayout) {

            if (selectedPair.firstItemView == null)
                selectedPair.firstItemView = itemParentLayout
            else if (selectedPair.secondItemView == null)
                selectedPair.secondItemView = itemParentLayout

            // Child 1 is the face and child 0 the cover, as the preview also uses them.
            itemParentLayout.displayedChild = 1

            // The pair is checked only after the item's audio finishes or fails, so the result
            // never shows while the sound plays.
            if (gameItem.audio != null) {
                isCardAudioPlaying = true
                audioPlayer
                    .setAudioFile(gameItem.audio.file)
                    .setOnCompletionListener {
                        checkIfPairCompleted()
                    }.setOnErrorListener {
                        checkIfPairCompleted()
                    }.play()
            } else {
                checkIfPairCompleted()
            }
        }
    }

    /**
     * This method is a routine method which is invoked when both elements of a selected pair are completed
     */
    private fun checkIfPairCompleted() {
        // The player is released on every card reveal, whether or not the pair is complete.
        audioPlayer.release()
        isCardAudioPlaying = false
        if (selectedPair.isPairCompleted()) {
            if (selectedPair.isPairAMatch()) {
                onRightAnswer()
            } else {
                onWrongAnswer()
            }
        }
    }

    /**
     * Animate an X within a circle and turn the selected items back
     */
    private fun onWrongAnswer() {

        // The pair is reset only when the icon animation ends, so isPairCompleted keeps blocking
        // taps until then.
        animateResultView(
            resultIcon = R.drawable.consumer_kit_ic_wrong_big,
            endCallback = {
                hideViewAnimation(answerResultImageView, true)
                selectedPair.firstItemView?.displayedChild = 0
                selectedPair.secondItemView?.displayedChild = 0
                selectedPair.reset()
            }
        )
    }

    /**
     * Animate a checkmark within a circle
     */
    private fun onRightAnswer() {

        // Matches are counted at once, before the animation, so getAnswer already includes this
        // pair.
        countOfViewsFound += 2

        animateResultView(
            resultIcon = R.drawable.consumer_kit_ic_tick_big,
            startCallBack = {
                audioPlayer
                    .setAudioUri(getRawResourceUri(context, R.raw.consumer_kit_success))
                    .play()
            },
            endCallback = {
                selectedPair.firstItemView?.let { hideViewAnimation(it, false) }
                selectedPair.secondItemView?.let { hideViewAnimation(it, false) }
                hideViewAnimation(answerResultImageView, true)
                selectedPair.reset()
                checkGameStatus()
            }
        )
    }

    /**
     * It is a handler method for starting the fade-in animation of the [answerResultImageView]
     *
     * @param resultIcon parameter used for setting resource ID of the ImageView
     * @param startCallBack invoked when the animation starts
     * @param endCallback invoked when the animation ends
     */
    private fun animateResultView(
        resultIcon: Int,
        startCallBack: (() -> Unit)? = null,
        endCallback: () -> Unit,
    ) {
        answerResultImageView.apply {
            setImageResource(resultIcon)
            this.visibility = View.VISIBLE
            alpha = 0f
        }
        // Registered so releaseSlide can cancel this animation and its end callback.
        mapOfViewsAnimating[answerResultImageView.id] = answerResultImageView
        answerResultImageView.animate()
            .alpha(1f)
            .setStartDelay(getIntegerLong(context, R.integer.consumer_kit_show_answer_delay))
            .setDuration(getIntegerLong(context, R.integer.consumer_kit_show_answer_icon))
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    startCallBack?.invoke()
                }

                override fun onAnimationEnd(animation: Animator) {
                    endCallback()
                }
            })
            .start()
    }

    /**
     * A method to preview the memory game items if required before starting
     */
    private fun handleGameItemsPreview() {
        if (!content.gameProperties.showPreview) {
            return
        }
        // All faces are shown, then flipped back after the preview delay. releaseSlide drops the
        // pending flip.
        iterateGridItems { it.displayedChild = 1 }
        handler.postDelayed(
            {
                iterateGridItems { it.displayedChild = 0 }
            },
            getIntegerLong(context, R.integer.consumer_kit_show_preview)
        )
    }

    /**
     * After a short delay and if respected condition is validated , we will invoke the [onNextListener]
     * callback to notify the [StartSlide] that the game was completed and it has to jump to the
     * next step
     */
    private fun checkGameStatus() {
        // The game ends when every card is matched. For example, 8 items give 16 children, and 8
        // matches of +2 each reach 16.
        if (countOfViewsFound == memoryGridLayout.childCount) {
            // Delayed by the uptime clock, which is the same as postDelayed. The call is dropped
            // if the slide is released first.
            handler.postAtTime(
                {
                    onNextListener?.onNextSlide()
                },
                SystemClock.uptimeMillis() + getIntegerLong(
                    context,
                    R.integer.consumer_kit_game_next_slide_short
                )
            )
        }
    }

    /**
     * Returns a [SlideLifecycleListener] for handling the slide callbacks
     * for [onSlidePause] and [onDestroy] invocations
     */
    override fun getSlideLifecycleListener(): SlideLifecycleListener {
        return object : SlideLifecycleListener {
            /**
             * A pause only stops audio. Pending handler callbacks and animations keep running
             * until onDestroy.
             */
            override fun onSlidePause() {
                audioPlayer.release()
            }

            /**
             * Runs the pair check that a card sound stopped by a pause was waiting for.
             */
            override fun onSlideResume() {
                if (isCardAudioPlaying) checkIfPairCompleted()
            }

            override fun onDestroy() {
                releaseSlide()
            }
        }
    }

    /**
     * To release audio player and remove active callbacks
     */
    private fun releaseSlide() {
        audioPlayer.release()
        // A null token removes every runnable posted on this handler, both the preview flip-back
        // and the next-slide call.
        handler.removeCallbacksAndMessages(null)
        // Clearing listeners stops end callbacks from changing the pair or moving to the next
        // slide after destroy.
        mapOfViewsAnimating.forEach { (_, view) -> view.removeAnimatorAndListeners() }
        mapOfViewsAnimating.clear()
    }

    /**
     * Returns a [Answer] depending on the specific [MemoryGameViewHolder] type
     * to notify the subscribers
     *
     * @return [Answer] with slideId [GameAnswer] indicating the user answer
     * the date when the user answered and the result of the validation based on
     * the answer
     */
    override fun getAnswer(): Answer<GameAnswer> {
        // True only when every card has been matched.
        val answer = countOfViewsFound == memoryGridLayout.childCount
        // the memory game has only 1 step with a positive answer regardless of user's performance,
        // as well as the user can't answer incorrectly.
        val validation = BooleanAnswerValidation(true)
        return Answer(
            slideId = content.slideId,
            answer = GameAnswer(answer),
            answeredAt = Date(),
            isCorrect = validation.isAnswerValid(),
            score = validation.answerScore()
        )
    }

    /**
     * Invokes [invoke] for every [ViewFlipper] in the [memoryGridLayout]
     */
    private fun iterateGridItems(invoke: (ViewFlipper) -> Unit) {
        for (itemPosition in 0 until memoryGridLayout.childCount) {
            val itemView = memoryGridLayout.getChildAt(itemPosition) as ViewFlipper
            invoke(itemView)
        }
    }

    /**
     * Fades out the given view, e.g. the two views of a matched pair or the result icon.
     *
     * @param view the view to hide
     * @param onEndGone is [Boolean] that indicates the visibility of the view on animation end.
     */
    private fun hideViewAnimation(view: View, onEndGone: Boolean) {
        mapOfViewsAnimating[view.id] = view
        view.animate()
            .alpha(0f)
            .setStartDelay(0L)
            .setDuration(getIntegerLong(context, R.integer.consumer_kit_hide_animation))
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Matched cards become INVISIBLE so they keep their grid cells. The result
                    // icon becomes GONE.
                    view.visibility = if (onEndGone) View.GONE else View.INVISIBLE
                }
            })
            .start()
    }
}
