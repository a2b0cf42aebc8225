/*
 * Builds a fill-in-the-gaps drag and drop exercise: words wrapped in asterisks are cut out of a
 * sentence, shuffled together with extra terms into a source area, and empty drop zones are laid
 * over masked gaps in the displayed sentence. bindSlide resets earlier state, extracts the missing
 * words, fills the sources, sizes every gap to the widest source word and then positions the drop
 * zones using the TextView's text layout, either at once or after the first global layout. Index i
 * of missingWords, destinationViews and the located gap ranges all refer to the same gap, so these
 * lists must stay in step. While dragging, the drag listeners block or allow answer checking and
 * scroll the sentence near its edges. showAnswerResults re-lays out the gaps with room for result
 * icons, colors each drop zone by comparing it to its missing word, and shows the full sentence
 * when the answer is wrong.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.missingwords

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import com.google.android.flexbox.FlexboxLayout

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.dragdrop.getDragListener
import de.dortevo.university.consumerkit.slide.dragdrop.getTouchListener
import de.dortevo.university.consumerkit.slide.dragdrop.OnDragLocationUpdate
import de.dortevo.university.consumerkit.util.getIntegerLong
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.StringListValidation

import java.util.Date
import java.util.regex.Pattern

internal class DragDropMissingWordsViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: DragDropMissingWordsContent
) : BaseViewHolder<DragDropMissingWordsContent, Boolean>, ShowAnswerSlide {

    private val context = parentLayout.context
    private val resources = context.resources
    private val autoScrollDuration = getIntegerLong(context, R.integer.consumer_kit_scroll_animation)
    private val minTouchViewHeight = resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_drop_letter_size)
    /**
     * Captures the text between a pair of asterisks, e.g. "The *cat* sat" yields group 1 "cat"; a
     * bare "**" does not match because at least one non-asterisk character is required.
     */
    private val missingWordRegex = "\\*([^\\*]+)\\*"
    /** The Missing Words from the sentence with all contained words */
    private val missingWords = mutableListOf<String>()
    /** The Missing Words sources with the source Layouts containing all fields (this includes missing words and originally not missing words) */
    private val sourceLayout: FlexboxLayout
    /** Scroll container holding the sentence and the "drop zones" */
    private val scrollView: ScrollView
    /** The "drop zones" for the Missing Words. */
    val destinationViews = mutableListOf<FrameLayout>()
    /** Gets the width, that the MissingWords Views / Destinations need to pe populated */
    private var maxMissingWordWidth: Int = 0
    /** Layout manager used to layout the original sentence and "drop zones" directly above it.
    This also enables the scrolling of the sentence together with the "drop zones" when answer feedback mechanisms are shown
     */
    private val destinationLayout: ConstraintLayout
    /** Original sentence with "missing word to drag" marker cutouts where the destination views should be located on top */
    val sentenceTextView: TextView
    /** Displays the full correct sentence after an incorrect answer */
    private val feedbackTextView: TextView
    /** Feedback ImageView to indicate whether the user got it right or not */
    private val feedbackImageView: ImageView
    /** Measures the width of text */
    private val textSizeHelper: TextSizeHelper by lazy {
        // Lazy so it reads sentenceTextView only after init has assigned it.
        TextSizeHelper(sentenceTextView)
    }
    /** Animator used for auto scroll when dragging over the lower edge or upper edge of the drag drop content. */
    private var autoScrollAnimator: ObjectAnimator? = null
    /** Goal where the scrollView is supposed to animate to. Used to know if the animation is finished. */
    private var scrollTargetY = 0
    /** Indicates if the ScrollView is automatically scrolling. This variable is set to false once the scrollTargetY reached */
    private var isAutoScrollActive = false

    /**
     * One touch listener shared by every source word TextView; its messages go to ConsumerLog.
     */
    private val touchListener: View.OnTouchListener by lazy { getTouchListener({ ConsumerLog.i(it) }) }
    /**
     * Shared by source items and drop zones; location updates are forwarded to autoScrollView so
     * dragging near an edge scrolls the sentence.
     */
    private val dragListener: View.OnDragListener by lazy {
        getDragListener(
            {
                // Answer checking stays blocked until every drop zone holds a child, then auto
                // scroll is stopped.
                if (destinationViews.any { it.childCount == 0 }) {
                    interactiveSlideHelper.blockAnswerCheck()
                } else {
                    interactiveSlideHelper.allowAnswerCheck()
                }
                releaseAutoScroll()
            },
            { ConsumerLog.i(it) },
            dragLocationUpdate = OnDragLocationUpdate { _, locationY -> autoScrollView(locationY) }
        )
    }

    /**
     * Clears the active flag once the target offset is reached, which lets autoScrollView start
     * its next step.
     */
    private val onScrollListener = ViewTreeObserver.OnScrollChangedListener {
        if (scrollView.scrollY == scrollTargetY) {
            isAutoScrollActive = false
        }
    }
    /**
     * Handles drags over the scroll view itself; returning true for ACTION_DRAG_STARTED is what
     * makes Android deliver the later location events to this view.
     */
    private val onScrollDragListener: View.OnDragListener = View.OnDragListener { _, event ->
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> true
            DragEvent.ACTION_DRAG_LOCATION -> {
                // Converts the view-relative y into content coordinates, e.g. scrollY 300 and
                // event y 50 give 350, the same frame autoScrollView compares with scrollY.
                val mY = scrollView.scrollY + event.y.toInt()
                autoScrollView(mY)
                true
            }
            else -> false
        }

    }

    /**
     * Inflates the slide layout into parentLayout first, since every lookup below searches that
     * inflated hierarchy.
     */
    init {
        ConstraintLayout.inflate(
            context,
            R.layout.consumer_kit_drag_drop_missing_words,
            parentLayout
        )
        sourceLayout = parentLayout.findViewById(R.id.sourceLayout)
        scrollView = parentLayout.findViewById(R.id.scrollView)
        destinationLayout = parentLayout.findViewById(R.id.destinationLayout)
        sentenceTextView = parentLayout.findViewById(R.id.sentenceTextView)
        feedbackTextView = parentLayout.findViewById(R.id.feedbackTextView)
        feedbackImageView = parentLayout.findViewById(R.id.feedbackImageView)
    }

    override val interactiveSlideHelper: InteractiveSlideHelper = InteractiveSlideHelper()
    /**
     * On destroy the animator is cancelled and the scroll listener removed; the isAlive check
     * matters because calling a dead ViewTreeObserver throws IllegalStateException.
     */
    override fun getSlideLifecycleListener(): SlideLifecycleListener = object : SlideLifecycleListener {
            override fun onDestroy() {
                releaseAutoScroll()
                val observer = scrollView.viewTreeObserver
                if (observer.isAlive) {
                    observer.removeOnScrollChangedListener(onScrollListener)
                }
            }
        }

    /**
     * Empty drop zones are skipped, so the list of dropped words can be shorter than missingWords;
     * the comparison itself is left to StringListValidation.
     */
    override fun getAnswer(): Answer<Boolean> {
        /**
         * Because the outer view of the MissingWord is a FrameLayout,
         * only destinations whose first child is a TextView are taken
         * and the dropped words are read from those TextViews
         */
        val letters: List<String> = destinationViews
            .filter { it.getChildAt(0) is TextView }
            .map { (it.getChildAt(0) as TextView).text.toString() }
        val answerValid = StringListValidation(missingWords, letters).isAnswerValid()
        return Answer(content.slideId, answerValid, Date(), answerValid)
    }

    override fun isContentValidationBroken(): Boolean {
        return DragDropMissingWordsContentValidator(content).isValidationBroken()
    }

    /**
     * Rebinds the gaps with the icon width added so the result icons fit, then scrolls the
     * sentence back to the top.
     */
    override fun showAnswerResults() {
        bindMissingWordsAboveSentence(
            maxMissingWordWidth + resources.getDimensionPixelSize(R.dimen.consumer_kit_missing_words_icon_size),
            true
        )
        scrollView.post {
            scrollView.smoothScrollTo(0, 0)
        }
        val imageSize = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_4)
        destinationViews.forEachIndexed { index, destinationView ->
            destinationView.setOnDragListener(null)
            val insideView = destinationView.getChildAt(0) as? TextView
            insideView?.isEnabled = false
            // An empty zone has no child, so this is null and never equals the expected word,
            // which sends it to the red branch.
            val droppedMissingWord = insideView?.text?.toString()
            if (droppedMissingWord == missingWords[index]) {
                insideView?.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_corner_green)
                insideView?.setTextColor(ContextCompat.getColor(context, R.color.consumer_kit_dark_color))

                interactiveSlideHelper.addResultImageOnStartCenter(
                    destinationView,
                    R.drawable.consumer_kit_ic_correct,
                    marginStart = imageSize
                )
            } else {
                // The zone itself turns red even when it is empty, because the child styling below
                // is skipped for a null child.
                destinationView.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_corner_red)

                insideView?.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_corner_red)
                insideView?.setTextColor(ContextCompat.getColor(context, R.color.consumer_kit_dark_color))

                interactiveSlideHelper.addResultImageOnStartCenter(
                    destinationView,
                    R.drawable.consumer_kit_ic_wrong,
                    marginStart = imageSize
                )
            }
        }
        // Rereads the zones, which the styling above did not move, so the result matches what was
        // just colored.
        if (!getAnswer().isCorrect) {
            sourceLayout.visibility = View.INVISIBLE
            /** If the answer is incorrect, the whole correct sentence is shown */
            feedbackTextView.visibility = View.VISIBLE
            feedbackImageView.visibility = View.VISIBLE
            // "$1" keeps only the captured text, so "The *cat* sat" becomes "The cat sat".
            val correctSentence = content.fullSentence.trim().replace(Regex(missingWordRegex), "$1")
            feedbackTextView.text = correctSentence

            // Cloned from parentLayout so existing constraints survive; only the scroll view's top
            // is moved below the feedback text with adaptive spacing.
            val constraintSet = ConstraintSet().apply {
                clone(parentLayout)
                connect(
                    scrollView.id,
                    ConstraintSet.TOP,
                    feedbackTextView.id,
                    ConstraintSet.BOTTOM,
                    resources.getDimensionPixelSize(
                        R.dimen.consumer_kit_adaptive_spacing
                    )
                )
            }
            constraintSet.applyTo(parentLayout)
        } else {
            // GONE removes the source area from layout, while the wrong-answer branch uses
            // INVISIBLE and keeps its space.
            sourceLayout.visibility = View.GONE
        }
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun bindSlide() {
        // Removing before adding keeps a rebind from registering the same scroll listener twice.
        scrollView.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
        scrollView.viewTreeObserver.addOnScrollChangedListener(onScrollListener)
        scrollView.setOnDragListener(onScrollDragListener)
        // Must run before the lists are filled again, otherwise words and drop zones from an
        // earlier bind would be duplicated.
        resetLayout()
        // collect the missing words names
        missingWords.addAll(getMissingWords(content.fullSentence))

        // Only logs the mismatch; the gaps are always built from the words found in fullSentence.
        if (missingWords != content.correctCombinations) {
            // Only log the mismatch and proceed with the extracted combination, since the layout is rendered by those.
            ConsumerLog.i("MissingWords SLIDE_DATA_NOT_VALID: extracted answer not the same as given json combination \n$content")
        }

        // inflate the source layout
        val sources = mutableListOf<String>().apply {
            addAll(missingWords)
            addAll(content.additionalTerms)
        }.shuffled()

        sources.forEach {
            addSourceItem(sourceLayout, it)
        }

        // Measured over all sources so any draggable word, including distractors, fits into any
        // gap.
        maxMissingWordWidth = sources.getMaxMissingWordWidth()
        // inflate destinations
        repeat(missingWords.size) {
            destinationViews.add(destinationLayout.addEmptyDragDestination())
        }

        bindMissingWordsAboveSentence(maxMissingWordWidth, false)
    }

    /**
     * Every asterisk group is replaced by the same mask, so all gaps share one width, and the gaps
     * are then found again by searching for that mask in the new text.
     */
    private fun bindMissingWordsAboveSentence(maxMissingWordSpace: Int, hasFeedback: Boolean) {
        val maskedHiddenWord: String = getMaskedHiddenWord(maxMissingWordSpace)
        val longSentence = content.fullSentence.trim().replace(Regex(missingWordRegex), maskedHiddenWord)
        val missingWordsIndexing = getMissingLocations(longSentence, maskedHiddenWord)
        val spannedSentence = getSpannedSentence(longSentence, missingWordsIndexing)

        sentenceTextView.text = spannedSentence
        // TextView.layout is only available after layout, so positioning is deferred to the first
        // global layout when the view has not been laid out yet.
        if (sentenceTextView.isLaidOut) {
            missingWordsIndexing.forEachIndexed { index, range ->
                positionDestinationView(
                    referenceTextView = sentenceTextView,
                    destinationView = destinationViews[index],
                    start = range.first,
                    end = range.second,
                    hasIcon = hasFeedback
                )
            }
        } else {
            sentenceTextView.viewTreeObserver.addOnGlobalLayoutListener(
                watchLayoutOnceListener(
                    sentenceTextView,
                    missingWordsIndexing,
                    this@DragDropMissingWordsViewHolder,
                    hasFeedback
                )
            )
        }
    }

    /**
     * Places one drop zone over the gap that starts at the given offset: x is the horizontal
     * position of that character, y is the top of its line.
     */
    fun positionDestinationView(
        referenceTextView: TextView,
        destinationView: View,
        start: Int,
        end: Int,
        hasIcon: Boolean
    ) {
        // Returns without moving anything when the TextView has no text layout yet.
        val layout = referenceTextView.layout ?: return
        val startLine = layout.getLineForOffset(start)
        val baseline: Int = layout.getLineTop(startLine) + referenceTextView.paddingTop
        val startOffset = layout.getPrimaryHorizontal(start)
        val insideText = referenceTextView.text.toString()
        val characterBounds = Rect()
        referenceTextView.paint.getTextBounds(insideText, start, end, characterBounds)
        val destinationParams = (destinationView.layoutParams as ConstraintLayout.LayoutParams).apply {
            width = maxMissingWordWidth
        }
        destinationView.layoutParams = destinationParams
        // With feedback icons the zone is shifted right by the icon width, matching the wider gap
        // bindMissingWordsAboveSentence produced.
        val iconWidth = if (hasIcon) {
            resources.getDimensionPixelSize(R.dimen.consumer_kit_missing_words_icon_size)
        } else {
            0
        }
        val yCorrection = resources.getDimensionPixelSize(R.dimen.consumer_kit_missing_word_y_correction)
        // Vertical top margin: paddingTop is added and removed again, leaving line top plus
        // correction, e.g. line top 40 and correction 4 give 44.
        val centerXPosition = baseline.toFloat() - referenceTextView.paddingTop + yCorrection
        // Move view to the location where the missing word will be placed in sentence.
        val constraintSet = ConstraintSet().apply {
            clone(destinationLayout)
            // 0 is ConstraintSet.PARENT_ID, so both margins are measured from destinationLayout's
            // own start and top.
            connect(destinationView.id, ConstraintSet.START, 0, ConstraintSet.START, (startOffset + iconWidth).toInt())
            connect(destinationView.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, centerXPosition.toInt())
        }
        constraintSet.applyTo(destinationLayout)
    }

    /**
     * Inflating with this as root appends the new item last, which is why the last child is taken;
     * its generated id lets ConstraintSet address it, and removing its children makes it count as
     * empty.
     */
    private fun ConstraintLayout.addEmptyDragDestination(): FrameLayout {
        ConstraintLayout.inflate(this@DragDropMissingWordsViewHolder.context, R.layout.consumer_kit_layout_missing_word_destination, this)
        return (this.getChildAt(this.childCount - 1) as FrameLayout).apply {
            id = View.generateViewId()
            setOnDragListener(dragListener)
            removeAllViews()
        }
    }

    /**
     * Colors each masked range white, e.g. range (4, 12) covers the eight mask characters of that
     * gap.
     */
    private fun getSpannedSentence(formattedSentence: String, missingWordsIndexing: List<Pair<Int, Int>>): SpannableString =
        SpannableString(formattedSentence).apply {
            missingWordsIndexing.forEach { startToEndIndices ->
                this.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.consumer_kit_white)),
                    startToEndIndices.first,
                    startToEndIndices.second,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
        }

    /**
     * Collects start and exclusive end of each mask occurrence, e.g. "The #### sat" with mask
     * "####" gives (4, 8); the mask holds only '#' and possibly a space, which a Pattern matches
     * literally.
     */
    private fun getMissingLocations(formattedSentence: String, maskedMissingWord: String): List<Pair<Int, Int>> {
        val missedWordIndices = mutableListOf<Pair<Int, Int>>()
        val missingWordsIndexRegex = Pattern.compile(maskedMissingWord)
        val indexMatcher = missingWordsIndexRegex.matcher(formattedSentence)
        while (indexMatcher.find()) {
            missedWordIndices.add(Pair(indexMatcher.start(), indexMatcher.end()))
        }
        return missedWordIndices
    }

    /**
     * Divides the target width by the width of one '#', writes the whole part as '#', then adds
     * one more '#' if the fraction exceeds 0.5, otherwise a space: 100 px / 12 px = 8.33 gives
     * eight '#' plus a space, 8.75 gives nine '#'.
     */
    private fun getMaskedHiddenWord(maxMissingWordWidth: Int): String {
        val hashTagWidth = textSizeHelper.getTextSize("#")
        val maskedSpace = maxMissingWordWidth.toDouble().div(hashTagWidth)
        val endOfLineSpaceType = if (maskedSpace.minus(maskedSpace.toInt()) > 0.5) { "#" } else { " " /** " "  might be 0.5 off in size of # */ }
        val maskedHashtags = Math.floor(maskedSpace.toDouble()).toInt()
        return "#".repeat(maskedHashtags) + endOfLineSpaceType
    }

    /**
     * Returns group 1 of every match in order of appearance, so repeated words produce repeated
     * entries.
     */
    private fun getMissingWords(sentence: String): MutableList<String> {
        val missingWordsIndexing = Pattern.compile(missingWordRegex).matcher(sentence)
        val missingWords = mutableListOf<String>()
        while (missingWordsIndexing.find()) {
            val missingWord = missingWordsIndexing.group(1)
            missingWord?.let {
                missingWords.add(it)
            }
        }
        return missingWords
    }

    /**
     * Starts from the minimum width and keeps the largest text width plus twice the padding
     * dimension, e.g. min 80, padding 8 and a 90 px word give 106.
     */
    private fun List<String>.getMaxMissingWordWidth(): Int {
        var minWidth = resources.getDimensionPixelSize(R.dimen.consumer_kit_missing_word_min_width)
        val padding = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_8) * 2
        forEach { missingWord ->
            minWidth = maxOf(minWidth, textSizeHelper.getTextSize(missingWord)+padding)
        }
        return minWidth
    }

    /**
     * Appends one word cell to the source FlexboxLayout; the cell shares the drop zones' drag
     * listener and its TextView gets the touch listener, and both get generated ids.
     */
    private fun addSourceItem(sourceLayout: FlexboxLayout, word: String) {
        FlexboxLayout.inflate(context, R.layout.consumer_kit_layout_drag_drop_linear_word, sourceLayout)
        (sourceLayout.getChildAt(sourceLayout.childCount - 1) as LinearLayout).apply {
            minimumWidth = this@DragDropMissingWordsViewHolder.resources.getDimensionPixelSize(R.dimen.consumer_kit_missing_word_min_width)
            setOnDragListener(dragListener)
            id = View.generateViewId()
            setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)
            (getChildAt(0) as TextView).apply {
                id = View.generateViewId()
                setOnTouchListener(touchListener)
                text = word
                setTextColor(ContextCompat.getColor(context, R.color.consumer_kit_blue))
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
        }
    }

    /**
     * Scrolls one step of minTouchViewHeight when locationY comes within 0.66 of that height of
     * the visible top or bottom, e.g. height 60, scrollY 200, viewport 500, content 1000: a y of
     * at least 660.4 scrolls to 260.
     */
    fun autoScrollView(locationY: Int) {
        /** Skip while an auto scroll animation is running */
        if (isAutoScrollActive) {
            return
        }
        val fullHeight = destinationLayout.height
        val scrollViewHeight = scrollView.height
        // Content that fits the viewport needs no scrolling.
        if (scrollViewHeight >= fullHeight) {
            return
        }
        val currentScroll = scrollView.scrollY
        val upperEdge = currentScroll + (minTouchViewHeight * 0.66)
        if (currentScroll != 0) {
            if (locationY < upperEdge) {
                // Upward steps only happen when not already at the top, and the target is clamped
                // at 0.
                scrollTargetY = (currentScroll - minTouchViewHeight).coerceAtLeast(0)
                animateAutoScroll()
                return
            }
        }
        val lowerEdge = currentScroll + scrollViewHeight
        // Already at the bottom, so no downward step is possible.
        if (lowerEdge == fullHeight) {
            return
        }
        if (locationY >= lowerEdge - (minTouchViewHeight * 0.66)) {
            // Clamped to the largest valid offset, content height minus viewport height.
            scrollTargetY = (currentScroll + minTouchViewHeight).coerceAtMost(fullHeight - scrollViewHeight)
            animateAutoScroll()
        }
    }

    /**
     * Animates the scrollY property to scrollTargetY; the flag set here is cleared by
     * onScrollListener on arrival or by releaseAutoScroll.
     */
    private fun animateAutoScroll() {
        if (isAutoScrollActive) {
            releaseAutoScroll()
            return
        }
        isAutoScrollActive = true
        autoScrollAnimator?.cancel()
        autoScrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", scrollTargetY).setDuration(autoScrollDuration)
        autoScrollAnimator?.start()
    }

    /**
     * Called after the drag listener's first callback and on destroy so no animation keeps
     * running.
     */
    fun releaseAutoScroll() {
        autoScrollAnimator?.cancel()
        isAutoScrollActive = false
    }

    /**
     * Remove views that are added dynamically during drag drop
     */
    private fun resetLayout() {
        // Removing only the tracked drop zones, one at a time, leaves sentenceTextView and the
        // rest of destinationLayout in place.
        sourceLayout.removeAllViews()
        destinationViews.forEach {
            destinationLayout.removeView(it)
        }
        destinationViews.clear()
        missingWords.clear()
    }

    companion object {
        /**
         * Builds a one-shot listener: it unregisters itself first and then positions each holder
         * drop zone at the same index as its range.
         */
        internal fun watchLayoutOnceListener(
            sentenceTextView: TextView?,
            missingWords: List<Pair<Int, Int>>,
            dragDropMissingWordsViewHolder: DragDropMissingWordsViewHolder,
            hasFeedback: Boolean
        ): ViewTreeObserver.OnGlobalLayoutListener {
            return object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    sentenceTextView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    missingWords.forEachIndexed { index, indices ->
                        dragDropMissingWordsViewHolder.positionDestinationView(
                            referenceTextView = sentenceTextView!!,
                            destinationView = dragDropMissingWordsViewHolder.destinationViews[index],
                            start = indices.first,
                            end = indices.second,
                            hasIcon = hasFeedback
                        )
                    }
                }
            }
        }
    }
}
