/*
 * Reveals a scripted dialogue one sentence at a time in a RecyclerView and pairs each sentence
 * with an audio group. The next sentence follows when that audio completes, or after an 800 ms
 * delay when no group is left. The constructor inflates the layout and finds its views. bindSlide
 * then picks one of two image layouts, builds the shared bubble list and adapter, and starts
 * playback. bindContent must run before startPlayDialog, because dialogList and audioGroupsSorted
 * are only assigned there. nextDialog keeps the sentence index and schedules itself again through
 * the audio player or the handler. onRepeat cancels that chain and starts it over.
 */
package de.dortevo.university.consumerkit.slide.dialogueonly

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.ErrorListener
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.Visited
import de.dortevo.university.consumerkit.slide.RepeatSlide
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.dialog.DialogueBubbleData
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

class DialogueOnlyViewHolder(
    private val parentLayout: ConstraintLayout,
    private val slideErrorListener: ErrorListener,
    private val content: DialogueOnlyContent
) : BaseViewHolder<DialogueOnlyContent, Visited>, RepeatSlide {

    companion object {
        /**
         * Pause before the first sentence, and between sentences once no audio group is left for
         * them.
         */
        private const val DELAY_TIME = 800L // in milliseconds
    }

    private val context: Context = parentLayout.context
    private val resources: Resources = context.resources
    /**
     * The no-argument Handler binds to the looper of the thread that first reads this property, so
     * every posted nextDialog call runs on that thread.
     */
    private val handler by lazy { Handler() }
    private val audioPlayer by lazy {
        SlideAudioPlayerImpl(
            context,
            slideErrorListener
        )
    }
    private val margin8dp = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_8)
    /**
     * Cancels every pending post on the handler, whatever its token, and releases the audio
     * player. onRepeat calls this too as a reset before replaying.
     */
    private val slideLifecycleListener = object : SlideLifecycleListener {
        override fun onDestroy() {
            handler.removeCallbacksAndMessages(null)
            audioPlayer.release()
        }
    }

    /**
     * Copied into every bubble as it is created; both layout branches in bindContent leave it
     * false.
     */
    private var hasChatBubbles = false
    /**
     * Position of the next sentence to show, which is also the index of the audio group played
     * with it.
     */
    private var dialogueIndex: Int = 0
    private lateinit var audioGroupsSorted: List<AudioGroup>
    /**
     * The same list instance is handed to ListAdapter, so rows only change when this list is
     * edited and the adapter is notified.
     */
    private lateinit var dialogList: MutableList<DialogueBubbleData>

    private val listView: RecyclerView
    private val startImage: ImageView
    private val endImage: ImageView
    private val dialogueImage: ImageView
    private val horizontalGuideline: Guideline

    /**
     * Passing parentLayout as the root attaches the inflated views to it, which lets the
     * findViewById calls below resolve them.
     */
    init {
        LayoutInflater.from(context).inflate(
            R.layout.consumer_kit_dialogue_only_landscape,
            parentLayout
        )
        listView = parentLayout.findViewById(R.id.listView)
        startImage = parentLayout.findViewById(R.id.startImage)
        endImage = parentLayout.findViewById(R.id.endImage)
        dialogueImage = parentLayout.findViewById(R.id.dialogueImage)
        horizontalGuideline = parentLayout.findViewById(R.id.horizontalGuideline)
    }

    override fun getSlideLifecycleListener(): SlideLifecycleListener = slideLifecycleListener

    override fun isContentValidationBroken(): Boolean {
        return DialogueOnlyContentValidator(content).isValidationBroken()
    }

    /**
     * The answer is Visited whether or not playback has finished.
     */
    override fun getAnswer(): Answer<Visited> {
        return Answer.visited(content.slideId)
    }

    override fun bindSlide() {
        bindContent(content)
        startPlayDialog()
    }

    /**
     * Stops pending callbacks and audio, then clears the list and replays from the first sentence.
     */
    override fun onRepeat() {
        slideLifecycleListener.onDestroy()
        startPlayDialog()
    }

    private fun bindContent(content: DialogueOnlyContent) {
        // The single-image layout is also used when there is no end image, so tabletImages is
        // reached only with a non-null endImage and its !! holds.
        if (content.property.layout == "SINGLE_IMAGE" || content.endImage == null) {
            imageBottomListTop(content)
        } else {
            hasChatBubbles = false
            tabletImages()
        }

        // Rows are appended during playback, so the list does not have a fixed size.
        listView.setHasFixedSize(false)
        val dividerItemDecoration =
            DividerItemDecoration(listView.context, DividerItemDecoration.VERTICAL)
        // The !! throws if the divider drawable cannot be resolved.
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(
                listView.context,
                R.drawable.consumer_kit_item_decoration_dialog
            )!!
        )
        listView.addItemDecoration(dividerItemDecoration)

        dialogList = mutableListOf()
        listView.adapter = ListAdapter(dialogList, content.startImage, content.endImage)
        // sortedBy is stable, so groups with equal order keep their given order. The n-th group in
        // this list plays with the n-th sentence.
        audioGroupsSorted = content.audioGroups.sortedBy { it.order }
    }

    /**
     * Puts the list in the top band, from an 8dp top margin down to the horizontal guideline. The
     * start image is shown in the lone dialogueImage, and both side images are hidden. Id 0 refers
     * to the parent.
     */
    private fun imageBottomListTop(content: DialogueOnlyContent) {
        val constrainSetB = ConstraintSet()
        constrainSetB.clone(parentLayout)
        constrainSetB.setVisibility(dialogueImage.id, View.VISIBLE)
        constrainSetB.setVisibility(startImage.id, View.GONE)
        constrainSetB.setVisibility(endImage.id, View.GONE)

        constrainSetB.connect(listView.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, margin8dp)
        constrainSetB.connect(
            listView.id,
            ConstraintSet.BOTTOM,
            horizontalGuideline.id,
            ConstraintSet.TOP
        )
        constrainSetB.connect(listView.id, ConstraintSet.START, 0, ConstraintSet.START, margin8dp)
        constrainSetB.connect(listView.id, ConstraintSet.END, 0, ConstraintSet.END, margin8dp)
        // A ConstraintSet only edits a copy cloned from the layout; nothing changes on screen
        // until applyTo runs.
        constrainSetB.applyTo(parentLayout)

        Image.loadTo(content.startImage, dialogueImage)
    }

    /**
     * Builds three columns: the start image pinned left, the list in between, and the end image
     * pinned right. Each image's width is a resource-defined fraction of the parent.
     */
    private fun tabletImages() {
        val constrainSetB = ConstraintSet()
        constrainSetB.clone(parentLayout)
        constrainSetB.setVisibility(startImage.id, View.VISIBLE)
        constrainSetB.setVisibility(endImage.id, View.VISIBLE)
        constrainSetB.setVisibility(dialogueImage.id, View.GONE)

        // With start and end both tied to the parent, a bias of 0 keeps the percent-width image at
        // the start edge; the end image uses 1 for the opposite edge.
        constrainSetB.setHorizontalBias(startImage.id, 0F)
        constrainSetB.connect(startImage.id, ConstraintSet.START, 0, ConstraintSet.START, margin8dp)
        constrainSetB.connect(startImage.id, ConstraintSet.END, 0, ConstraintSet.END, 0)
        constrainSetB.constrainPercentWidth(
            startImage.id,
            ResourcesCompat.getFloat(
                resources,
                R.dimen.consumer_kit_tablet_image_column_percentage
            )
        )

        constrainSetB.setHorizontalBias(listView.id, 0F)
        constrainSetB.connect(listView.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, margin8dp)
        constrainSetB.connect(listView.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, margin8dp)
        constrainSetB.connect(
            listView.id,
            ConstraintSet.START,
            startImage.id,
            ConstraintSet.END,
            margin8dp
        )
        constrainSetB.connect(
            listView.id,
            ConstraintSet.END,
            endImage.id,
            ConstraintSet.START,
            margin8dp
        )

        constrainSetB.connect(endImage.id, ConstraintSet.START, 0, ConstraintSet.START, 0)
        constrainSetB.connect(endImage.id, ConstraintSet.END, 0, ConstraintSet.END, margin8dp)
        constrainSetB.setHorizontalBias(endImage.id, 1f)
        constrainSetB.constrainPercentWidth(
            endImage.id,
            ResourcesCompat.getFloat(
                context.resources,
                R.dimen.consumer_kit_tablet_image_column_percentage
            )
        )
        constrainSetB.applyTo(parentLayout)

        Image.loadTo(content.endImage!!, endImage)
        Image.loadTo(content.startImage, startImage)
    }

    private fun phoneImages() {
        val constrainSetB = ConstraintSet()
        constrainSetB.clone(parentLayout)
        constrainSetB.setVisibility(startImage.id, View.GONE)
        constrainSetB.setVisibility(endImage.id, View.GONE)
        constrainSetB.setVisibility(dialogueImage.id, View.GONE)

        constrainSetB.setHorizontalBias(listView.id, 0F)
        constrainSetB.connect(listView.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, margin8dp)
        constrainSetB.connect(listView.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, margin8dp)
        constrainSetB.connect(listView.id, ConstraintSet.START, 0, ConstraintSet.START, margin8dp)
        constrainSetB.connect(listView.id, ConstraintSet.END, 0, ConstraintSet.END, margin8dp)
        constrainSetB.constrainPercentWidth(listView.id, 1f)

        constrainSetB.applyTo(parentLayout)
    }

    /**
     * Removing every row at once calls for notifyDataSetChanged. The first sentence then appears
     * after DELAY_TIME, measured on the uptime clock that postAtTime expects.
     */
    private fun startPlayDialog() {
        dialogList.clear()
        dialogueIndex = 0
        listView.adapter!!.notifyDataSetChanged()

        handler.postAtTime(
            { nextDialog() },
            SystemClock.uptimeMillis() + DELAY_TIME
        )
    }

    /**
     * Example: 3 sentences and 2 groups. Sentence 0 plays group 0, and its completion shows
     * sentence 1, which plays group 1. Its completion shows sentence 2, which has no group and
     * posts a delayed call. That call finds index 3 and returns.
     */
    private fun nextDialog() {
        val dialogueSentences = content.dialogueSentences
        if (dialogueIndex >= dialogueSentences.size) return

        dialogList.add(DialogueBubbleData(dialogueSentences[dialogueIndex], hasChatBubbles))
        // Inserting only the last position animates just the new row instead of rebinding all
        // rows.
        listView.adapter!!.notifyItemInserted(dialogList.lastIndex)
        listView.smoothScrollToPosition(dialogList.lastIndex)

        if (dialogueIndex < audioGroupsSorted.size) {
            audioPlayer.setAudioGroup(audioGroupsSorted[dialogueIndex])
                .setOnCompletionListener { nextDialog() }
                .play()
        } else {
            handler.postAtTime(
                { nextDialog() },
                SystemClock.uptimeMillis() + DELAY_TIME
            )
        }

        // The next call must see this incremented index, so the chain relies on the completion
        // listener or posted callback running after this method returns.
        dialogueIndex++
    }
}
