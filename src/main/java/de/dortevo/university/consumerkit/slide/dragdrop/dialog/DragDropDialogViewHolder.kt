/*
 * Runs a drag-and-drop dialog exercise in which each dialog row is a speech bubble. Fixed rows
 * show their own text, and the other rows receive the non-fixed texts in shuffled order, which the
 * user drags between rows to rebuild the conversation. bindSlide inflates the rows, attaches the
 * drag and touch listeners and starts the dialog audio. During a drag the drag listener's
 * callbacks show the dragged text in a bubble or put it back, and moveDragViews swaps two bubbles
 * and saves each container's current text and background in its ContainerTag, which later restores
 * read. getAnswer compares the bubble texts in row order with the dialogs, and showAnswerResults
 * locks the rows, colours and marks each bubble, and plays the feedback audio.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.dialog

import android.content.res.Resources
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.MarginLayoutParamsCompat
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.RepeatSlide
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.dialog.ChatSide
import de.dortevo.university.consumerkit.slide.dragdrop.DragDropAutoScroll
import de.dortevo.university.consumerkit.slide.dragdrop.DropObject
import de.dortevo.university.consumerkit.slide.dragdrop.OnDragLocationUpdate
import de.dortevo.university.consumerkit.slide.dragdrop.getDetailedDragListener
import de.dortevo.university.consumerkit.slide.dragdrop.getTouchListener
import de.dortevo.university.consumerkit.slide.dragdrop.switchViewParents
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.util.removeFromParent
import de.dortevo.university.consumerkit.util.setBackgroundColorTint
import de.dortevo.university.consumerkit.util.setTextColorCompat
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.StringListValidation
import java.util.Date
import java.util.LinkedList
import java.util.Queue

/**
 * Rows, containers and dialogs share one index: container i in dropContainerList always belongs to
 * content.dialogs[i].
 */
internal class DragDropDialogViewHolder(
    parentLayout: ConstraintLayout,
    override val content: DragDropDialogContent
) : BaseViewHolder<DragDropDialogContent, Boolean>, ShowAnswerSlide, RepeatSlide {
    private val context = parentLayout.context
    private val resources: Resources = context.resources

    /**
     * The big margin keeps a placed bubble away from the side opposite its speaker, and the answer
     * icon sits in that gap. The small margin is used on both sides of bubbles that have not been
     * placed yet.
     */
    private val marginDialogBigSpace = resources.getDimensionPixelSize(
        R.dimen.consumer_kit_drag_drop_dialog_horizontal_margin_big
    )
    private val marginDialogSmallSpace = resources.getDimensionPixelSize(
        R.dimen.consumer_kit_drag_drop_dialog_horizontal_margin_small
    )

    /**
     * Told about the user's first drag action, supplies the content descriptions of the result
     * icons, and gets its checkAnswerStateListener in setSlideActionsListener.
     */
    override val interactiveSlideHelper = InteractiveSlideHelper()

    /**
     * Holds one FrameLayout per dialog row, including fixed rows, so indexes line up with
     * content.dialogs. Child 0 of each container is its bubble TextView.
     */
    private val dropContainerList = mutableListOf<FrameLayout>()
    /**
     * Filled by bindAudio and replayed by onRepeat until the answers are shown.
     */
    private val dialogAudioList = mutableListOf<AudioGroup>()

    internal val autoScroll by lazy { DragDropAutoScroll(context) }

    /**
     * Released in the lifecycle listener's onDestroy.
     */
    private val audioPlayer by lazy {
        SlideAudioPlayerImpl(context)
    }

    /**
     * Set by showAnswerResults and makes onRepeat play the feedback audio instead of the dialog
     * audio.
     */
    private var isAnswerShown = false

    /**
     * Property initializers run in declaration order, so the layout must be inflated here before
     * the findViewById calls below, or those calls would find nothing.
     */
    init {
        ConstraintLayout.inflate(
            parentLayout.context,
            R.layout.consumer_kit_drag_drop_dialog_landscape, parentLayout
        )
    }

    val containerScrollView = parentLayout.findViewById<ScrollView>(R.id.containerScrollView)
    private val dialogContainerLayout =
        parentLayout.findViewById<LinearLayout>(R.id.dialogContainerLayout)

    /**
     * Lazy so the drawable resource and the callback to updateEmptyDragView are wired up only when
     * setListeners first needs the listener.
     */
    private val touchListener: View.OnTouchListener by lazy {
        getTouchListener(
            null,
            R.drawable.consumer_kit_shape_rectangle_corner_blue_dark_filled_white,
            ::updateEmptyDragView
        )
    }

    /**
     * One shared placeholder. It is detached from any earlier container before each reuse, so it
     * appears in at most one container at a time.
     */
    private val emptyDragView: View by lazy {
        View(context).apply {
            setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)
        }
    }

    // Puts a dashed placeholder of the same size and margins into the container of the dragged view
    private fun updateEmptyDragView(shadow: View) {
        // Only a FrameLayout parent (a row container) gets the placeholder; any other parent
        // leaves it where it is.
        val parent = shadow.parent
        if (parent is FrameLayout) {
            // A View can have only one parent, and adding a view that is still attached elsewhere
            // throws, so it is detached first.
            emptyDragView.removeFromParent()
            parent.addView(emptyDragView)
            // After addView the placeholder has FrameLayout params (its earlier ones, or the
            // container's defaults), so the cast holds. Copying the size and all four margins
            // makes it fill exactly the dragged bubble's box.
            val positionParams = (emptyDragView.layoutParams as FrameLayout.LayoutParams).apply {
                width = shadow.width
                height = shadow.height
                // Start and end margins go through MarginLayoutParamsCompat to respect layout
                // direction. Params that are not MarginLayoutParams give 0.
                marginStart = if (shadow.layoutParams is ViewGroup.MarginLayoutParams)
                    MarginLayoutParamsCompat.getMarginStart(shadow.layoutParams as ViewGroup.MarginLayoutParams)
                else 0
                marginEnd = if (shadow.layoutParams is ViewGroup.MarginLayoutParams)
                    MarginLayoutParamsCompat.getMarginEnd(shadow.layoutParams as ViewGroup.MarginLayoutParams)
                else 0

                bottomMargin = (shadow.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin
                    ?: 0
                topMargin = (shadow.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
            }
            emptyDragView.layoutParams = positionParams
        }
    }

    /**
     * Lazy, built from callbacks: a user-action callback that also stops auto-scroll, logging,
     * moveDragViews for the drop, scrolling on location updates, a callback that shows the dragged
     * text in a target bubble, one that restores it, and one that removes the placeholder.
     * allowSameParentDrag is false.
     */
    private val dragListener: View.OnDragListener by lazy {
        getDetailedDragListener(
            {
                interactiveSlideHelper.invokeUserFirstAction()
                autoScroll.releaseAutoScroll()
            },
            { ConsumerLog.i("$TAG $it ") },
            null,
            ::moveDragViews,
            object :
                OnDragLocationUpdate {
                override fun onDragLocationUpdate(enteredView: View, locationY: Int) {
                    // locationY is relative to the entered view. A view two levels below the
                    // scroll view uses it directly; for a container three levels down, its row's y
                    // is added, e.g. row at y 400 plus locationY 30 scrolls towards 430.
                    if (enteredView.parent.parent is ScrollView) {
                        autoScroll.autoScrollView(locationY, containerScrollView)
                    } else if (enteredView.parent.parent.parent is ScrollView) {
                        autoScroll.autoScrollView(
                            (enteredView.parent as ViewGroup).y.toInt() + locationY,
                            containerScrollView
                        )
                    }
                }
            },
            allowSameParentDrag = false,
            { containerView, itemView ->
                val tag = containerView?.tag
                // Child 0 of a container is its bubble.
                val textView = (containerView as? ViewGroup)?.getChildAt(0) as? TextView
                // Only non-fixed containers carry a ContainerTag, so fixed rows never show dragged
                // text.
                if (textView != null && tag is ContainerTag) {
                    // If the dragged item is not a TextView, the bubble keeps its own text.
                    val viewText = (itemView as? TextView)?.text?.toString()
                        ?: textView.text.toString()
                    // Pins the bubble to its current height so the new text does not resize it
                    // while shown; resetMovingTextViewProperties sets it back to WRAP_CONTENT.
                    textView.layoutParams = textView.layoutParams.apply { height = textView.height }
                    // The bubble shape follows the container's side, tinted blue.
                    if (tag.chatSide == ChatSide.LEFT) {
                        textView.setBackgroundResource(R.drawable.consumer_kit_ic_speech_bubble_start)
                    } else {
                        textView.setBackgroundResource(R.drawable.consumer_kit_ic_speech_bubble_end)
                    }
                    textView.setBackgroundColorTint(R.color.consumer_kit_blue)
                    // The elvis binds before the comparison. A 1-line dragged item over a 3-line
                    // bubble gives START gravity, and a non-TextView item counts as 0 lines, so it
                    // gives START whenever the bubble has any lines.
                    if ((itemView as? TextView)?.lineCount ?: 0 < textView.lineCount) textView.gravity =
                        Gravity.START
                    textView.text = viewText
                }
            },
            { containerView ->
                val tag = containerView?.tag
                val textView = (containerView as? ViewGroup)?.getChildAt(0) as? TextView
                if (textView != null && tag is ContainerTag) {
                    // Puts back the text and background last saved in the tag: at first the
                    // outline shape and shuffled text from bindItems, after a drop the values
                    // stored by moveDragViews.
                    textView.background = tag.lastBackground
                    textView.text = tag.lastText
                    // Also undoes the fixed height and START gravity set while the dragged text
                    // was shown.
                    resetMovingTextViewProperties(textView)
                }
            },
            { emptyDragView.removeFromParent() }
        )
    }

    /**
     * Clears the auto-scroll flag once the scroll position reaches the goal that
     * DragDropAutoScroll aimed for.
     */
    private val onScrollListener = ViewTreeObserver.OnScrollChangedListener {
        if (containerScrollView.scrollY == autoScroll.autoScrollGoal) {
            autoScroll.isAutoScrolling = false
        }
    }

    /**
     * Handles drags over the scroll view itself, outside any container. Returning true on STARTED
     * keeps location events coming.
     */
    private val onScrollDragListener = View.OnDragListener { _, event ->
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> return@OnDragListener true
            DragEvent.ACTION_DRAG_LOCATION -> {
                // Turns the on-screen y into a content y: with scrollY 200 and event y 50 it
                // scrolls towards 250.
                autoScroll.autoScrollView(
                    containerScrollView.scrollY + event.y.toInt(),
                    containerScrollView
                )
                return@OnDragListener true
            }
        }
        // Every other action, including drop, is refused.
        false
    }

    override fun getSlideLifecycleListener() = object : SlideLifecycleListener {
            override fun onDestroy() {
                // Removing a listener from a ViewTreeObserver that is no longer alive throws,
                // hence the isAlive check.
                val observer = containerScrollView.viewTreeObserver
                if (observer.isAlive) observer.removeOnScrollChangedListener(onScrollListener)
                autoScroll.releaseAutoScroll()
                audioPlayer.release()
            }
        }

    /**
     * Reads child 0 of every non-empty container in row order, fixed rows included, and checks the
     * list against all dialog texts. The validity result is passed twice to Answer, with the slide
     * id and the current time.
     */
    override fun getAnswer(): Answer<Boolean> {
        val userAnswers =
            dropContainerList.filter { it.childCount > 0 }.map { it.getChildAt(0) }
                .filterIsInstance<TextView>().map { it.text.toString() }
        val isAnswerValid = StringListValidation(content.dialogs.map { it.text }.toList(), userAnswers).isAnswerValid()
        return Answer(
            content.slideId,
            isAnswerValid,
            Date(),
            isAnswerValid
        )
    }

    override fun isContentValidationBroken() =
        DragDropDialogContentValidator(content).isValidationBroken()

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    /**
     * Marks the answer as shown and removes the scroll and drag listeners first, so no more drags
     * can start or land while the results are shown.
     */
    override fun showAnswerResults() {
        isAnswerShown = true
        containerScrollView.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
        containerScrollView.setOnDragListener(null)
        dropContainerList.forEachIndexed { index, layout ->
            layout.setOnDragListener(null)
            // Row index i maps to content.dialogs[i]. A bubble is correct when its text equals
            // that dialog's text exactly.
            val textView = layout.getChildAt(0) as TextView
            textView.setOnTouchListener(null)
            // Text becomes selectable and dark, since the bubbles are no longer draggable.
            textView.setTextIsSelectable(true)
            textView.setTextColorCompat(R.color.consumer_kit_dark_color)

            val item = content.dialogs[index]
            val isAnswerCorrect =
                item.text == textView.text.toString()
            // Styling follows the expected speaker's side: a left speaker's bubble gets the big
            // end margin, and the icon goes into that end gap.
            if (item.gravity == ChatSide.LEFT) {
                textView.setBackgroundResource(R.drawable.consumer_kit_ic_speech_bubble_start)
                addDialogFeedbackIcon(layout, item.gravity, isAnswerCorrect)
                setDialogMargin(textView, 0, marginDialogBigSpace)
            } else {
                textView.setBackgroundResource(R.drawable.consumer_kit_ic_speech_bubble_end)
                addDialogFeedbackIcon(layout, item.gravity, isAnswerCorrect)
                setDialogMargin(textView, marginDialogBigSpace, 0)
            }

            // Green tint for a correct bubble, dark red for a wrong one.
            if (isAnswerCorrect) {
                textView.setBackgroundColorTint(R.color.consumer_kit_green)
            } else {
                textView.setBackgroundColorTint(R.color.consumer_kit_dark_red)
            }
        }

        audioPlayer
            .setAudioGroups(content.feedbackAudioGroups)
            .play()
    }

    /**
     * Before answers are shown this replays the dialog audio in row order; afterwards it replays
     * the feedback audio.
     */
    override fun onRepeat() {
        if (isAnswerShown) {
            audioPlayer
                .setAudioGroups(content.feedbackAudioGroups)
                .play()
            return
        }
        audioPlayer
            .setAudioGroups(dialogAudioList)
            .play()
    }

    /**
     * Rows must be built first, because setListeners walks dropContainerList.
     */
    override fun bindSlide() {
        bindItems(content.dialogs)
        setListeners()
        bindAudio()
    }

    private fun bindAudio() {
        // Each dialog takes the first audio group whose id matches its audioId.
        content.dialogs.forEachIndexed { index, dialog ->
            val group = content.audioGroups.firstOrNull { it.id == dialog.audioId }
            group?.let {
                // The order links each audio group to its dialog row, so the groups play in row
                // order. Dialogs with no matching group are skipped and get no audio.
                val newGroup = it.copy(order = index)
                dialogAudioList.add(newGroup)
            }
        }
        // The dialog audio starts as soon as the slide is bound.
        audioPlayer
            .setAudioGroups(dialogAudioList)
            .play()
    }

    private fun setListeners() {
        containerScrollView.viewTreeObserver.addOnScrollChangedListener(
            onScrollListener
        )
        containerScrollView.setOnDragListener(onScrollDragListener)
        dropContainerList.forEach {
            // Fixed bubbles carry tag true from addDialogRow, so their containers get no drag
            // listener and their bubbles no touch listener: they can't be dragged or dropped onto.
            if (it.getChildAt(0).tag != true) {
                it.setOnDragListener(dragListener)
                it.getChildAt(0).setOnTouchListener(touchListener)
            }
        }
    }

    private fun bindItems(dialogs: List<InteractiveDialog>) {
        // Only non-fixed texts enter the queue, shuffled. For dialogs A (fixed), B, C, D the queue
        // might be [D, B, C], so rows B, C and D get D, B and C in turn. Each non-fixed text is
        // used once.
        val shuffledDialogQueue: Queue<String> = LinkedList(dialogs.shuffled()
            .filter { !it.isFixed }
            .map { it.text })
        dialogs.forEach { dialogItem ->
            ConstraintLayout.inflate(
                context,
                R.layout.consumer_kit_dialog_drop_item, dialogContainerLayout
            )
            // Inflating with a root attaches the row and returns the root, so the new row is taken
            // as its last child.
            val itemView = dialogContainerLayout.getChildAt(
                dialogContainerLayout.childCount - 1
            )
            val startImageView = itemView.findViewById<ImageView>(R.id.startImage)
            val startImageBorder = itemView.findViewById<View>(R.id.startImageBorder)
            val endImageView = itemView.findViewById<ImageView>(R.id.endImage)
            val endImageBorder = itemView.findViewById<View>(R.id.endImageBorder)
            val textView = itemView.findViewById<TextView>(R.id.textView)
            val dialogLayout = itemView.findViewById<FrameLayout>(R.id.dropDialogLayout)

            // Every row comes from the same layout, so fresh ids keep them unique across rows.
            dialogLayout.id = View.generateViewId()
            textView.id = View.generateViewId()

            // The unused side's avatar and border become INVISIBLE, not GONE, so they still
            // reserve space. The speaker's avatar shows only if addDialogRow finds an image.
            if (dialogItem.gravity == ChatSide.LEFT) {
                startImageBorder.visibility = View.VISIBLE
                endImageView.visibility = View.INVISIBLE
                endImageBorder.visibility = View.INVISIBLE
                addDialogRow(dialogItem, startImageView, textView, shuffledDialogQueue)
            } else {
                endImageBorder.visibility = View.VISIBLE
                startImageView.visibility = View.INVISIBLE
                startImageBorder.visibility = View.INVISIBLE
                addDialogRow(dialogItem, endImageView, textView, shuffledDialogQueue)
            }
            // The tag is made after addDialogRow so lastText holds the shuffled text just
            // assigned. Fixed rows get no tag.
            if (!dialogItem.isFixed) {
                dialogLayout.tag = ContainerTag(
                    dialogItem.gravity,
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.consumer_kit_shape_rectangle_corner_blue_dark
                    )!!,
                    textView.text.toString()
                )
            }
            // Fixed rows are added too, keeping indexes aligned with content.dialogs.
            dropContainerList.add(dialogLayout)
        }
    }

    private fun addDialogRow(
        dialogItem: InteractiveDialog,
        imageView: ImageView,
        textView: TextView,
        shuffledDialogQueue: Queue<String>
    ) {
        // With no image matching imageId, the avatar keeps its inflated visibility.
        val image = content.images.firstOrNull { it.id == dialogItem.imageId }
        image?.let {
            imageView.visibility = View.VISIBLE
            Image.loadCircularTo(it, imageView)
        }

        if (dialogItem.isFixed) {
            // Tag true is the marker setListeners uses to skip fixed rows.
            textView.tag = true
            Text.setText(dialogItem.text, textView)
            if (dialogItem.gravity == ChatSide.LEFT) {
                textView.setBackgroundResource(
                    R.drawable.consumer_kit_ic_speech_bubble_start
                )
                setDialogMargin(
                    textView,
                    0,
                    marginDialogBigSpace
                )
            } else {
                textView.setBackgroundResource(
                    R.drawable.consumer_kit_ic_speech_bubble_end
                )
                setDialogMargin(
                    textView,
                    marginDialogBigSpace,
                    0
                )
            }
            textView.setTextColorCompat(R.color.consumer_kit_dark_color)
        } else {
            textView.setTextColorCompat(R.color.consumer_kit_blue)
            textView.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_corner_blue_dark)
            // The queue holds exactly one text per non-fixed dialog, and each non-fixed row polls
            // once, so it is never empty here.
            Text.setText(shuffledDialogQueue.poll()!!, textView)
            setDialogMargin(
                textView,
                marginDialogSmallSpace,
                marginDialogSmallSpace
            )
        }
    }

    /**
     * Assumes the view's parent is a FrameLayout. Reassigning layoutParams makes the view lay out
     * again.
     */
    private fun setDialogMargin(dialogView: View, marginStart: Int, marginEnd: Int) {
        (dialogView.layoutParams as FrameLayout.LayoutParams).apply {
            this.marginStart = marginStart
            this.marginEnd = marginEnd
            dialogView.layoutParams = this
        }
    }

    internal fun moveDragViews(dropObject: DropObject, viewLayoutParams: ((View) -> ViewGroup.LayoutParams)?) {
        // The destination's current bubble; the dragged bubble will take its place and it moves to
        // the dragged bubble's old container.
        val viewToReplace = dropObject.destinationLayout.getChildAt(0) as? TextView
        val draggedItem = dropObject.dropView as? TextView
        if (viewToReplace != null && draggedItem != null) {
            val tagOfContainer = dropObject.destinationLayout.tag as? ContainerTag
            // Undoes the dragged text shown during the hover by restoring the destination's last
            // saved text before the views move.
            viewToReplace.text = tagOfContainer?.lastText ?: ""

            // From here on each view's parent is taken to be its new container.
            switchViewParents(viewToReplace, draggedItem)

            // Styled by the new container's side. A container without a ContainerTag falls into
            // the else branch and gets the end bubble.
            if (((draggedItem.parent as? ViewGroup)?.tag as? ContainerTag)?.chatSide == ChatSide.LEFT) {
                setDialogMargin(
                    draggedItem,
                    0,
                    marginDialogBigSpace
                )
                draggedItem.setBackgroundResource(R.drawable.consumer_kit_ic_speech_bubble_start)
            } else {
                setDialogMargin(
                    draggedItem,
                    marginDialogBigSpace,
                    0
                )
                draggedItem.setBackgroundResource(R.drawable.consumer_kit_ic_speech_bubble_end)
            }

            resetMovingTextViewProperties(draggedItem)

            ((draggedItem.parent as? ViewGroup)?.tag as? ContainerTag)?.let {
                // Saving the new background and text makes a later restore show this bubble rather
                // than the old one.
                it.lastBackground = draggedItem.background
            }
            ((draggedItem.parent as? ViewGroup)?.tag as? ContainerTag)?.let {
                it.lastText = draggedItem.text?.toString() ?: ""
            }
            // Same styling and saving for the bubble that moved into the dragged item's old
            // container.
            if (((viewToReplace.parent as? ViewGroup)?.tag as? ContainerTag)?.chatSide == ChatSide.LEFT) {
                setDialogMargin(
                    viewToReplace,
                    0,
                    marginDialogBigSpace
                )
                viewToReplace.setBackgroundResource(R.drawable.consumer_kit_ic_speech_bubble_start)
            } else {
                setDialogMargin(
                    viewToReplace,
                    marginDialogBigSpace,
                    0
                )
                viewToReplace.setBackgroundResource(R.drawable.consumer_kit_ic_speech_bubble_end)
            }

            resetMovingTextViewProperties(viewToReplace)

            ((viewToReplace.parent as? ViewGroup)?.tag as? ContainerTag)?.let {
                it.lastBackground = viewToReplace.background
            }
            ((viewToReplace.parent as? ViewGroup)?.tag as? ContainerTag)?.let {
                it.lastText = viewToReplace.text?.toString() ?: ""
            }
        } else {
            // Reached when either view is not a TextView; nothing moves.
            ConsumerLog.e("Unwanted behaviour, viewToReplace = null", TAG)
        }
    }

    /**
     * Undoes what the show-text callback set: height back to WRAP_CONTENT, vertical centering and
     * a blue tint.
     */
    internal fun resetMovingTextViewProperties(textView: TextView) {
        textView.layoutParams = textView.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.setBackgroundColorTint(R.color.consumer_kit_blue)
    }

    private fun addDialogFeedbackIcon(
        viewGroup: FrameLayout,
        gravity: ChatSide,
        answerCorrect: Boolean
    ) {
        // The same resource id is passed to the helper to pick the icon's content description.
        @DrawableRes val resultIconRes = if (answerCorrect) {
            R.drawable.consumer_kit_ic_correct
        } else R.drawable.consumer_kit_ic_wrong

        viewGroup.context.let {
            ImageView(viewGroup.context).apply {
                id = View.generateViewId()
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setImageResource(resultIconRes)
                contentDescription = interactiveSlideHelper.getResultContentDescription(it, resultIconRes)
                // FrameLayout gives the icon its params on addView, so they are read only after
                // adding.
                viewGroup.addView(this)
                val lay = layoutParams as FrameLayout.LayoutParams
                lay.width = ViewGroup.LayoutParams.WRAP_CONTENT
                // The icon fills the row's height and sits at the end for left speakers and at the
                // start for right ones, half the big margin in; with a 48px margin it is 24px from
                // the edge, inside the bubble's gap.
                lay.height = ViewGroup.LayoutParams.MATCH_PARENT

                if (gravity == ChatSide.LEFT) {
                    lay.gravity = Gravity.END
                    lay.marginEnd = marginDialogBigSpace / 2
                } else {
                    lay.gravity = Gravity.START
                    lay.marginStart = marginDialogBigSpace / 2
                }

                layoutParams = lay
            }
        }
    }

    companion object {
        /**
         * Prefix for ConsumerLog messages from this view holder.
         */
        private const val TAG = "DRAG_DROP"
    }
}
