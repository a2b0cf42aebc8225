/*
 * Shows a four-sentence dialogue in which the learner drags the two middle sentences into two
 * speech-bubble slots between a start and an end image. bindSlide puts one shared touch listener
 * on the two draggable text views and one shared drag listener on the two source and two
 * destination containers, then fills in the texts and images. The callback given to the drag
 * listener runs updateAnswer and then updateLayout, so the stored answer and the container
 * backgrounds follow each move.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.dialogue

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.get

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.ErrorListener
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.slide.dragdrop.getDragListener
import de.dortevo.university.consumerkit.slide.dragdrop.getTouchListener
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.StringListValidation

import java.util.Date

class DragDropDialogueViewHolder(
    parentLayout: ConstraintLayout,
    private val slideErrorListener: ErrorListener,
    override val content: DragDropDialogueContent) : BaseViewHolder<DragDropDialogueContent, List<String>> {

    /**
     * Set only by updateAnswer, so calling getAnswer before updateAnswer has run once throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var answer: Answer<List<String>>

    /**
     * Put into the answer for a destination slot that holds no view.
     */
    private val empty: String = ""
    private val firstTextView: TextView
    private val fourthTextView: TextView
    private val dragSecondTextView: TextView
    private val dragThirdTextView: TextView
    private val startImage: ImageView
    private val endImage: ImageView
    private val topSourceLayout: LinearLayout
    private val bottomSourceLayout: LinearLayout
    private val topDragLayout: LinearLayout
    private val bottomDragLayout: LinearLayout

    /**
     * Created on first use in initDragListeners; one instance is shared by both draggable views.
     */
    private val touchListener: View.OnTouchListener by lazy { getTouchListener() }
    /**
     * One instance serves all four containers, and its callback refreshes the answer before the
     * backgrounds.
     */
    private val dragListener: View.OnDragListener by lazy { getDragListener({ updateAnswer(); updateLayout() }) }

    override fun getAnswer(): Answer<List<String>> = answer

    override fun getSlideLifecycleListener(): SlideLifecycleListener = super.getSlideLifecycleListener()

    /**
     * Catches content that does not have four sentences, which bindContent and updateAnswer index
     * up to position 3.
     */
    override fun isContentValidationBroken(): Boolean = DragDropDialogueContentValidator(content).isValidationBroken()

    init {
        // Inflates with parentLayout as root, so the new views are attached to it and the lookups
        // below can find them.
        ConstraintLayout.inflate(parentLayout.context, R.layout.consumer_kit_drag_drop_dialogue_landscape, parentLayout)

        firstTextView = parentLayout.findViewById(R.id.firstTextView)
        fourthTextView = parentLayout.findViewById(R.id.fourthTextView)
        dragSecondTextView = parentLayout.findViewById(R.id.dragSecondTextView)
        dragThirdTextView = parentLayout.findViewById(R.id.dragThirdTextView)
        startImage = parentLayout.findViewById(R.id.startImage)
        endImage = parentLayout.findViewById(R.id.endImage)
        topSourceLayout = parentLayout.findViewById(R.id.firstSourceLayout)
        bottomSourceLayout = parentLayout.findViewById(R.id.secondSourceLayout)
        topDragLayout = parentLayout.findViewById(R.id.firstDestinationLayout)
        bottomDragLayout = parentLayout.findViewById(R.id.secondDestinationLayout)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bindSlide() {
        initDragListeners()
        bindContent()
    }

    private fun bindContent() {
        firstTextView.text = content.sentences[0]
        fourthTextView.text = content.sentences[3]
        // The two middle sentences are offered for dragging in random order
        val shuffledList = arrayListOf(1, 2).shuffled()
        // For example, a shuffled list of [2, 1] puts sentences[2] in the upper draggable view and
        // sentences[1] in the lower one.
        dragSecondTextView.text = content.sentences[shuffledList[0]]
        dragThirdTextView.text = content.sentences[shuffledList[1]]
        Image.loadCircularTo(content.startImage, startImage)
        Image.loadCircularTo(content.endImage, endImage)
    }

    fun updateAnswer() {
        // Only the first child of each destination is read and cast to TextView.
        val word2 = if (topDragLayout.childCount > 0) (topDragLayout[0] as TextView).text.toString() else empty
        val word3 = if (bottomDragLayout.childCount > 0) (bottomDragLayout[0] as TextView).text.toString() else empty
        // The first and fourth sentences always frame the dropped ones; with a text dropped only
        // on top, this gives [sentences[0], that text, placeholder, sentences[3]].
        val contentAnswer = listOf(content.sentences[0], word2, word3, content.sentences[3])
        // StringListValidation compares the original sentences with this list to set isCorrect,
        // and answeredAt records when this update ran.
        answer = Answer(
            slideId = content.slideId,
            answer = contentAnswer,
            answeredAt = Date(),
            isCorrect = StringListValidation(content.sentences, contentAnswer).isAnswerValid())
    }

    /**
     * Only the two middle sentences can be touched to start a drag, while all four containers take
     * part in drag events.
     */
    private fun initDragListeners() {
        dragSecondTextView.setOnTouchListener(this.touchListener)
        dragThirdTextView.setOnTouchListener(this.touchListener)
        topSourceLayout.setOnDragListener(this.dragListener)
        bottomSourceLayout.setOnDragListener(this.dragListener)
        topDragLayout.setOnDragListener(this.dragListener)
        bottomDragLayout.setOnDragListener(this.dragListener)
    }

    /**
     * An empty container gets the dashed drawable and a filled one the solid variant; the top
     * destination uses the end-side bubble and the bottom destination the start-side one.
     */
    fun updateLayout() {
        topSourceLayout.background = if (topSourceLayout.childCount == 0) ContextCompat.getDrawable(topSourceLayout.context, R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)
        else ContextCompat.getDrawable(topSourceLayout.context, R.drawable.consumer_kit_shape_rectangle_corner_blue)

        bottomSourceLayout.background = if (bottomSourceLayout.childCount == 0) ContextCompat.getDrawable(bottomSourceLayout.context, R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)
        else ContextCompat.getDrawable(bottomSourceLayout.context, R.drawable.consumer_kit_shape_rectangle_corner_blue)

        topDragLayout.background = if (topDragLayout.childCount == 0) ContextCompat.getDrawable(topDragLayout.context, R.drawable.consumer_kit_ic_speech_bubble_dash_end)
        else ContextCompat.getDrawable(topDragLayout.context, R.drawable.consumer_kit_ic_speech_bubble_end)

        bottomDragLayout.background = if (bottomDragLayout.childCount == 0) ContextCompat.getDrawable(bottomDragLayout.context, R.drawable.consumer_kit_ic_speech_bubble_dash_start)
        else ContextCompat.getDrawable(bottomDragLayout.context, R.drawable.consumer_kit_ic_speech_bubble_start)
    }
}
