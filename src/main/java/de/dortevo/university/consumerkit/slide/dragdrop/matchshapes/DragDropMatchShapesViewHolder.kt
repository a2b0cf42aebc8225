/*
 * Builds a drag-and-drop slide that matches images to shapes. For each shape pair it inflates a
 * column with a source slot holding a draggable image, a destination slot over the shape picture,
 * and a label, then chains the columns across the parent. Each destination's tag is its column's
 * pairId, and each drag image's tag is the pairId of the column whose shape its image belongs to,
 * so a match is a tag equality. bindSlide must run first. The drag listener's callback calls
 * updateLayout to gate the answer check, and getAnswer and showAnswerResults then compare the
 * tags.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.matchshapes

import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.measureViewMaxHeight
import de.dortevo.university.consumerkit.slide.dragdrop.getDragListener
import de.dortevo.university.consumerkit.slide.dragdrop.getTouchListener
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.log.ConsumerLog

import java.util.Date

class DragDropMatchShapesViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: DragDropMatchShapesContent
) : BaseViewHolder<DragDropMatchShapesContent, Boolean>, ShowAnswerSlide {

    private val context = parentLayout.context
    private val resources: Resources = context.resources
    /**
     * Holds one PairLayout per shape pair, in content.shapePairs order, filled by bindSlide. The
     * shuffle loop relies on index i here being the column of content.shapePairs[i].
     */
    private val pairLayoutList = mutableListOf<PairLayout>()

    init {
        // Attaches the slide's base layout to the parent at construction, so bindSlide's pair
        // columns are added after it.
        ConstraintLayout.inflate(context, R.layout.consumer_kit_drag_drop_match_shapes, parentLayout)
    }

    // Touch listener for the drag images, logging its messages
    private val touchListener: View.OnTouchListener by lazy {
        getTouchListener(logListener = { ConsumerLog.i(it) })
    }

    /**
     * Lazy, so it is created on the first addListener call. The callback handed to getDragListener
     * re-runs updateLayout.
     */
    private val dragListener: View.OnDragListener by lazy {
        getDragListener({ updateLayout() })
    }


    override val interactiveSlideHelper = InteractiveSlideHelper()


    /**
     * Counts pairs whose destination holds exactly one child with the destination's own tag.
     * Example: with 3 pairs, two matched and one empty destination, the count is 2, 2 != 3, and
     * the answer is false. With no pairs, 0 == 0 gives true. The same boolean is used for
     * isCorrect and answer.
     */
    override fun getAnswer(): Answer<Boolean> {
        val correctAnswers = pairLayoutList
            .filter { it.destinationLayout.childCount == 1 }
            .filter { it.destinationLayout.tag == it.destinationLayout.getChildAt(0).tag }
            .size
        val isCorrect = correctAnswers == pairLayoutList.size
        return Answer(slideId = content.slideId, isCorrect = isCorrect, answeredAt = Date(), answer = isCorrect)
    }

    override fun isContentValidationBroken(): Boolean {
        return DragDropMatchShapesContentValidator(content).isValidationBroken()
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    /**
     * Detaches every listener first so nothing can move once results show. An empty destination
     * yields a null child tag, which never equals the Int pairId, so it gets the wrong mark.
     */
    override fun showAnswerResults() {
        pairLayoutList.forEach {
            removeListener(it)
            if (it.destinationLayout.tag == it.destinationLayout.getChildAt(0)?.tag) {
                interactiveSlideHelper.addResultImageOnTopCenter(it.destinationLayout, R.drawable.consumer_kit_ic_correct)
            } else {
                interactiveSlideHelper.addResultImageOnTopCenter(it.destinationLayout, R.drawable.consumer_kit_ic_wrong)
            }
        }
    }

    override fun bindSlide() {
        // Starts from the parent's current constraints so the pair containers are added on top of
        // them.
        val flow = ConstraintSet().apply { clone(parentLayout) }

        // Container ids in content order; the horizontal chain uses this order.
        val viewIdsToChain = IntArray(content.shapePairs.size)
        content.shapePairs.forEachIndexed { i, pair ->
            inflatePairLayout().also {
                pairLayoutList.add(it)
                viewIdsToChain[i] = it.containerLayout.id
                addListener(it)
                bindPair(it, pair)
                addViewToChain(flow, it)
            }
        }

        // Places the images in random order. Slot index gets the image of a shuffled shape, tagged
        // with the pairId of that shape's own column via indexOf. Example: pairs A, B, C shuffled
        // to C, A, B means slot 0 shows C's image tagged with column 2's pairId.
        for ((index, shape) in content.shapePairs.shuffled().withIndex()) {
            Image.loadTo(shape.image, pairLayoutList[index].dragImage)
            pairLayoutList[index].dragImage.tag = pairLayoutList[content.shapePairs.indexOf(shape)].pairId
        }

        // A chain needs at least two ids. A single column is centred by its start and end
        // connections instead, and no pairs adds no horizontal constraints.
        if (viewIdsToChain.size > 1) {
            flow.createHorizontalChain(
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT,
                viewIdsToChain,
                null,
                ConstraintSet.CHAIN_SPREAD
            )
        } else if(viewIdsToChain.size == 1) {
            flow.connect(viewIdsToChain[0], ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            flow.connect(viewIdsToChain[0], ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }

        flow.applyTo(parentLayout)
        // Sets each label's minHeight to the tallest label height, so the columns line up below
        // their slots.
        measureViewMaxHeight(pairLayoutList.map { it.shapeTextView }) {maxHeight ->
            pairLayoutList.forEach { it.shapeTextView.minHeight = maxHeight }
        }
    }

    /**
     * ConstraintLayout.inflate with a parent appends the new layout, which is why the parent's
     * last child is taken as this pair's container.
     */
    private fun inflatePairLayout(): PairLayout {
        ConstraintLayout.inflate(context, R.layout.consumer_kit_layout_match_shapes, parentLayout)

        // retrieve inflated layout
        val inflatedLayout = parentLayout.getChildAt(parentLayout.childCount - 1) as ConstraintLayout

        // dynamically add unique IDs (necessary for chaining/more than one item)
        inflatedLayout.id = View.generateViewId()

        val sourceLayout = inflatedLayout.findViewById<LinearLayout>(R.id.sourceLayout)
        val dragImage = inflatedLayout.findViewById<ImageView>(R.id.dragImage)
        val backgroundImage = inflatedLayout.findViewById<ImageView>(R.id.backgroundImage)
        val destinationLayout = inflatedLayout.findViewById<LinearLayout>(R.id.destinationLayout)
        val shapeTextView = inflatedLayout.findViewById<TextView>(R.id.shapeTextView)

        // Every pair inflates the same XML ids, and ConstraintSet addresses views by id, so each
        // child needs its own generated id.
        sourceLayout.id = View.generateViewId()
        dragImage.id = View.generateViewId()
        backgroundImage.id = View.generateViewId()
        destinationLayout.id = View.generateViewId()
        shapeTextView.id = View.generateViewId()

        // The first generated id is the pairId. It is not assigned to any view and serves only as
        // the tag value compared with drag images.
        return PairLayout(View.generateViewId(), inflatedLayout, sourceLayout, dragImage, backgroundImage, destinationLayout, shapeTextView)
    }


    /**
     * The destination's tag is this column's pairId; drag image tags are compared against it.
     */
    private fun bindPair(pairLayout: PairLayout, pairContent: ShapePair) {
        Image.loadTo(pairContent.shape, pairLayout.backgroundImage)
        pairLayout.shapeTextView.text = pairContent.text
        pairLayout.destinationLayout.tag = pairLayout.pairId
    }

    /**
     * Allows the answer check only when every destination has at least one child. With no pairs, 0
     * == 0 also allows it.
     */
    internal fun updateLayout() {
        if (pairLayoutList.filter { it.destinationLayout.childCount > 0 }.size == pairLayoutList.size) {
            interactiveSlideHelper.allowAnswerCheck()
        } else {
            interactiveSlideHelper.blockAnswerCheck()
        }
    }


    /**
     * Constrains the pair container to the parent's top and bottom so it can be chained horizontally
     */
    private fun addViewToChain(constraintSet: ConstraintSet, pairLayout: PairLayout) {
        constraintSet.connect(pairLayout.containerLayout.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.connect(pairLayout.containerLayout.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

        // Lays out the column's children inside the container before the container's own size is
        // set in the outer set.
        connectItemsInsidePair(pairLayout)

        // MATCH_CONSTRAINT lets the horizontal chain set the width and the parent's top and bottom
        // set the height.
        constraintSet.constrainWidth(pairLayout.containerLayout.id, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.constrainHeight(pairLayout.containerLayout.id, ConstraintSet.MATCH_CONSTRAINT)
    }

    /**
     * Stacks source, destination and label in a vertical spread chain inside the container. Source
     * and destination take the container width and stay square through the 1:1 ratio. The label
     * wraps its height, and the background image is pinned to all four edges of the destination so
     * it covers it exactly.
     */
    private fun connectItemsInsidePair(pairLayout: PairLayout) {
        val pairChain = ConstraintSet()
        pairChain.clone(pairLayout.containerLayout)

        pairChain.constrainWidth(pairLayout.sourceLayout.id, ConstraintSet.MATCH_CONSTRAINT)
        pairChain.constrainHeight(pairLayout.sourceLayout.id, ConstraintSet.MATCH_CONSTRAINT)
        pairChain.setDimensionRatio(pairLayout.sourceLayout.id, "1:1")

        pairChain.constrainWidth(pairLayout.destinationLayout.id, ConstraintSet.MATCH_CONSTRAINT)
        pairChain.constrainHeight(pairLayout.destinationLayout.id, ConstraintSet.MATCH_CONSTRAINT)
        pairChain.setDimensionRatio(pairLayout.destinationLayout.id, "1:1")

        pairChain.constrainWidth(pairLayout.backgroundImage.id, ConstraintSet.MATCH_CONSTRAINT)
        pairChain.constrainHeight(pairLayout.backgroundImage.id, ConstraintSet.MATCH_CONSTRAINT)
        pairChain.constrainWidth(pairLayout.shapeTextView.id, ConstraintSet.MATCH_CONSTRAINT)
        pairChain.constrainHeight(pairLayout.shapeTextView.id, ConstraintSet.WRAP_CONTENT)

        pairChain.connect(pairLayout.sourceLayout.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        pairChain.connect(pairLayout.sourceLayout.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

        pairChain.connect(pairLayout.destinationLayout.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        pairChain.connect(pairLayout.destinationLayout.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

        pairChain.connect(pairLayout.shapeTextView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        pairChain.connect(pairLayout.shapeTextView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

        pairChain.connect(pairLayout.backgroundImage.id, ConstraintSet.START, pairLayout.destinationLayout.id, ConstraintSet.START)
        pairChain.connect(pairLayout.backgroundImage.id, ConstraintSet.END, pairLayout.destinationLayout.id, ConstraintSet.END)
        pairChain.connect(pairLayout.backgroundImage.id, ConstraintSet.TOP, pairLayout.destinationLayout.id, ConstraintSet.TOP)
        pairChain.connect(pairLayout.backgroundImage.id, ConstraintSet.BOTTOM, pairLayout.destinationLayout.id, ConstraintSet.BOTTOM)

        pairChain.createVerticalChain(
            ConstraintSet.PARENT_ID, ConstraintSet.TOP,
            ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,
            intArrayOf(pairLayout.sourceLayout.id, pairLayout.destinationLayout.id, pairLayout.shapeTextView.id),
            null,
            ConstraintSet.CHAIN_SPREAD
        )
        // Applied to the container, not to parentLayout, so the outer constraint set is not
        // affected.
        pairChain.applyTo(pairLayout.containerLayout)

        // Margins are set after applyTo, which writes the set's own margin values into these
        // params. The source gets space below and the destination space above, separating the two
        // slots.
        var layoutParams = pairLayout.sourceLayout.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_s)
        pairLayout.sourceLayout.layoutParams = layoutParams

        layoutParams = pairLayout.destinationLayout.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_s)
        pairLayout.destinationLayout.layoutParams = layoutParams

        layoutParams = pairLayout.shapeTextView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxs)
        pairLayout.shapeTextView.layoutParams = layoutParams
    }

    /**
     * Both slots receive drag events, while only the image gets the touch listener.
     */
    private fun addListener(pairLayout: PairLayout) {
        pairLayout.sourceLayout.setOnDragListener(dragListener)
        pairLayout.destinationLayout.setOnDragListener(dragListener)
        pairLayout.dragImage.setOnTouchListener(touchListener)
    }

    /**
     * Nulling the listeners stops further touch and drag events, freezing the arrangement being
     * graded.
     */
    private fun removeListener(pairLayout: PairLayout) {
        pairLayout.sourceLayout.setOnDragListener(null)
        pairLayout.destinationLayout.setOnDragListener(null)
        pairLayout.dragImage.setOnTouchListener(null)
    }
}
