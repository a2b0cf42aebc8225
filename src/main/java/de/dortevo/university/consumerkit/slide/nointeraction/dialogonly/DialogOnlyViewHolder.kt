/*
 * Shows a dialog slide whose sentences appear one at a time in a chat list, beside either one
 * image or two side images. bindSlide first arranges the layout with a ConstraintSet and attaches
 * the list adapter, then starts playback. Each playback step adds the next sentence to the
 * adapter, scrolls to it, and then either plays the audio group at the same position or posts the
 * following step on the handler. dialogIndex is the state shared between these steps;
 * startPlayDialog resets it, and onRepeat calls startPlayDialog after stopping pending callbacks
 * and audio. The answer is a plain visited mark, with no user input.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.dialogonly

import android.os.Handler
import android.os.SystemClock
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.GONE
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.constraintlayout.widget.ConstraintSet.VISIBLE
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.Visited
import de.dortevo.university.consumerkit.slide.RepeatSlide
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.dialog.ListItemData
import de.dortevo.university.consumerkit.slide.common.dialog.getChatItemImage
import de.dortevo.university.consumerkit.slide.common.dialog.getChatItemSide
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

internal class DialogOnlyViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: DialogOnlyContent
) : BaseViewHolder<DialogOnlyContent, Visited>, RepeatSlide {
    private val context = parentLayout.context
    private val resources = context.resources
    private val listAdapter by lazy { ListAdapter() }
    /**
     * Posts the timed playback steps on the thread that creates it; onDestroy removes every
     * pending message by passing a null token.
     */
    private val handler by lazy { Handler() }
    private val audioPlayer by lazy { SlideAudioPlayerImpl(context) }
    private val margin8dp = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_8)

    /**
     * The layout has to be inflated into parentLayout before the findViewById initializers below
     * run, because Kotlin runs property initializers and init blocks in declaration order.
     */
    init {
        ConstraintLayout.inflate(context, R.layout.consumer_kit_dialog_only_landscape, parentLayout)
    }

    private val listView: RecyclerView = parentLayout.findViewById(R.id.listView)
    private val startImage: ImageView = parentLayout.findViewById(R.id.startImage)
    private val endImage: ImageView = parentLayout.findViewById(R.id.endImage)
    private val dialogImage: ImageView = parentLayout.findViewById(R.id.dialogImage)
    private val horizontalGuideline: Guideline = parentLayout.findViewById(R.id.horizontalGuideline)

    /**
     * Position of the next sentence to show from content.dialogSentences; the same position also
     * picks the matching audio group.
     */
    private var dialogIndex = 0
    private var hasChatBubbles = false
    /**
     * Set in bindContent and read by nextDialog, so bindContent must run before the first playback
     * step.
     */
    private lateinit var audioGroupsSorted: List<AudioGroup>

    override fun getSlideLifecycleListener(): SlideLifecycleListener = object : SlideLifecycleListener {
            override fun onSlidePause() {
                super.onSlidePause()
            }

            override fun onSlideResume() {
                super.onSlideResume()
            }

            // Stops pending steps and frees the player; onRepeat reuses this to halt a running
            // playback.
            override fun onDestroy() {
                handler.removeCallbacksAndMessages(null)
                audioPlayer.release()
            }
        }

    override fun isContentValidationBroken(): Boolean {
        return DialogOnlyContentValidator(content).isValidationBroken()
    }

    override fun getAnswer(): Answer<Visited> {
        return Answer.visited(content.slideId)
    }

    override fun bindSlide() {
        bindContent(content)
        startPlayDialog()
    }

    /**
     * Restarts from the first sentence: a fresh listener object is built here only to run its
     * onDestroy cleanup, then the list is cleared and playback begins again.
     */
    override fun onRepeat() {
        getSlideLifecycleListener().onDestroy()
        startPlayDialog()
    }

    private fun bindContent(content: DialogOnlyContent) {
        // One image is used when the layout asks for it or when there is no end image; otherwise
        // both side images are shown, which means endImage is non-null whenever tabletImages runs.
        if (content.property.layout == "SINGLE_IMAGE" || content.endImage == null) {
            imageBottomListTop(content)
        } else {
            hasChatBubbles = false
            tabletImages()
        }

        listView.setHasFixedSize(false)
        val decoration = DividerItemDecoration(listView.context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(listView.context, R.drawable.consumer_kit_item_decoration_dialog)!!)
        }
        listView.addItemDecoration(decoration)
        listView.adapter = listAdapter
        // Audio is matched to sentences by position in this list sorted by order, so the group
        // with the lowest order goes with sentence 0.
        audioGroupsSorted = content.audioGroups.sortedBy { it.order }
    }

    private fun imageBottomListTop(content: DialogOnlyContent) {
        ConstraintSet().run {
            clone(parentLayout)
            setVisibility(dialogImage.id, VISIBLE)
            setVisibility(startImage.id, GONE)
            setVisibility(endImage.id, GONE)

            // The list runs from the parent top down to the horizontal guideline, and the single
            // image is shown in dialogImage.
            connect(listView.id, TOP, PARENT_ID, TOP, margin8dp)
            connect(listView.id, BOTTOM, horizontalGuideline.id, TOP)
            connect(listView.id, START, PARENT_ID, START, margin8dp)
            connect(listView.id, END, PARENT_ID, END, margin8dp)
            applyTo(parentLayout)
        }
        Image.loadTo(content.startImage, dialogImage)
    }

    private fun tabletImages() {
        ConstraintSet().run {
            clone(parentLayout)
            setVisibility(startImage.id, VISIBLE)
            setVisibility(endImage.id, VISIBLE)
            setVisibility(dialogImage.id, GONE)

            // A bias of 0 pins startImage to the left and a bias of 1 pins endImage to the right.
            // The shared percentage from resources sets the width of each column, and the list
            // fills the space between them.
            setHorizontalBias(startImage.id, 0f)
            connect(startImage.id, START, PARENT_ID, START, margin8dp)
            connect(startImage.id, END, PARENT_ID, END, 0)
            constrainPercentWidth(
                startImage.id,
                ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_image_column_percentage)
            )

            setHorizontalBias(listView.id, 0f)
            connect(listView.id, TOP, PARENT_ID, TOP, margin8dp)
            connect(listView.id, BOTTOM, PARENT_ID, BOTTOM, margin8dp)
            connect(listView.id, START, startImage.id, END, margin8dp)
            connect(listView.id, END, endImage.id, START, margin8dp)

            connect(endImage.id, START, PARENT_ID, START, 0)
            connect(endImage.id, END, PARENT_ID, END, margin8dp)
            setHorizontalBias(endImage.id, 1f)
            constrainPercentWidth(
                endImage.id,
                ResourcesCompat.getFloat(
                    context.resources,
                    R.dimen.consumer_kit_tablet_image_column_percentage
                )
            )

            applyTo(parentLayout)
        }
        // The !! holds because tabletImages is only called when endImage is non-null.
        Image.loadTo(content.endImage!!, endImage)
        Image.loadTo(content.startImage, startImage)
    }

    // Currently unused.
    private fun phoneImages() {
        ConstraintSet().run {
            clone(parentLayout)
            setVisibility(startImage.id, GONE)
            setVisibility(endImage.id, GONE)
            setVisibility(dialogImage.id, GONE)

            setHorizontalBias(listView.id, 0f)
            connect(listView.id, TOP, PARENT_ID, TOP, margin8dp)
            connect(listView.id, BOTTOM, PARENT_ID, BOTTOM, margin8dp)
            connect(listView.id, START, PARENT_ID, START, margin8dp)
            connect(listView.id, END, PARENT_ID, END, margin8dp)
            constrainPercentWidth(listView.id, 1f)
            applyTo(parentLayout)
        }
    }

    /**
     * Clearing the adapter also resets its animation index, so every sentence animates again; the
     * first step is posted for the current time instead of being run directly.
     */
    private fun startPlayDialog() {
        listAdapter.clear()
        dialogIndex = 0
        handler.postAtTime(::nextDialog, SystemClock.uptimeMillis())
    }

    private fun nextDialog() {
        // Ends playback once all sentences are shown; any later audio or handler callback that
        // lands here does nothing.
        if (dialogIndex >= content.dialogSentences.size) return
        val dialog = content.dialogSentences[dialogIndex]
        val image =
            getChatItemImage(hasChatBubbles, getChatItemSide(dialogIndex, content.chatStartSide), content.startImage, content.endImage)
        listAdapter.addToList(ListItemData(dialog, getChatItemSide(dialogIndex, content.chatStartSide), image, null))
        listView.smoothScrollToPosition(listAdapter.itemCount - 1)


        // Example with 3 sentences and 2 audio groups: sentences 0 and 1 advance when their audio
        // finishes or fails. Sentence 2 has no audio, so the step after it is posted 800 ms later,
        // and that step returns at index 3.
        if (dialogIndex < audioGroupsSorted.size) {
            audioPlayer.setAudioGroup(audioGroupsSorted[dialogIndex])
                .setOnCompletionListener { nextDialog() }
                .setOnErrorListener { nextDialog() }
                .play()
        } else {
            handler.postAtTime(
                ::nextDialog,
                if (audioGroupsSorted.isEmpty()) 0L else SystemClock.uptimeMillis() + 800
            )
        }
        // The index advances after the next step is scheduled; a step posted on the handler runs
        // as a later message and so reads the new index.
        dialogIndex++
    }
}
