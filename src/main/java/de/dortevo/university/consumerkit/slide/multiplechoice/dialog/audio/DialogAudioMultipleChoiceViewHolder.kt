/*
 * Shows a dialog as a chat list with a gap to fill, plays its audio, and lets the user pick the
 * missing words from shuffled choices. bindSlide creates the QuestionMultipleChoiceLayout and then
 * calls bindContent, which picks a layout, binds the choices and builds the dialog lines with
 * "..." in place of each gap. It shows every line but the last, and plays audio for the shown
 * lines; the last line appears when that audio completes or fails, on pause, or on repeat.
 * showAnswerResults rebuilds the lines with the real words, tints them by correctness, and plays a
 * result sound followed by the feedback audio. Several properties are lateinit and are set only in
 * bindSlide, so bindSlide must run before getAnswer, showAnswerResults, onRepeat or the lifecycle
 * callbacks.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialog.audio

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.Configuration
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.RepeatSlide
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.SelectableAnswerData
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.dialog.ListItemData
import de.dortevo.university.consumerkit.slide.common.dialog.getChatBubbleBackground
import de.dortevo.university.consumerkit.slide.common.dialog.getChatItemImage
import de.dortevo.university.consumerkit.slide.common.dialog.getChatItemSide
import de.dortevo.university.consumerkit.slide.multiplechoice.QuestionMultipleChoiceLayout
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.util.getRawResourceUri
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.StringListValidation
import java.util.Date

/**
 * Inflates its layout into parentLayout at construction time and answers with the list of selected
 * choice strings.
 */
class DialogAudioMultipleChoiceViewHolder constructor(
    private val parentLayout: ConstraintLayout,
    override val content: DialogAudioMultipleChoiceContent
) : BaseViewHolder<DialogAudioMultipleChoiceContent, List<String>>,
    ShowAnswerSlide,
    RepeatSlide {

    private val context: Context = parentLayout.context

    private val resources: Resources = context.resources

    /**
     * Created on first access and shared by the dialog audio, the result sounds and the feedback
     * audio, so each new playback replaces the previous one.
     */
    private val audioPlayer: SlideAudioPlayerImpl by lazy { SlideAudioPlayerImpl(context) }

    /**
     * Pixel margin used for the list view's constraints in every layout variant.
     */
    private val margin8dp = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_8)

    private val listView: RecyclerView
    private val startImage: ImageView
    private val endImage: ImageView
    private val dialogImage: ImageView
    private val horizontalGuideline: Guideline
    private val verticalEndGuideline: Guideline

    /**
     * Passed to QuestionMultipleChoiceLayout in bindSlide; it receives the check-answer listener
     * from setSlideActionsListener.
     */
    override val interactiveSlideHelper = InteractiveSlideHelper()

    private lateinit var listAdapter: ListAdapter
    /**
     * The correct answer after Text.replaceColumnWithComma; it is set in bindContent and is the
     * only accepted value in getAnswer.
     */
    private lateinit var userFriendlyAnswer: String

    /**
     * Both lists are sorted ascending by order in bindContent, so playback order does not depend
     * on the order in the content.
     */
    private lateinit var audioGroupsSorted: List<AudioGroup>
    private lateinit var feedbackAudioGroupsSorted: List<AudioGroup>

    /**
     * Every dialog line with its gaps shown as "..."; the adapter holds its first size - 1 items
     * until addChatLastItem appends the last one.
     */
    private lateinit var dialogTextList: List<ListItemData>

    private lateinit var questionMultipleChoiceLayout: QuestionMultipleChoiceLayout

    /**
     * Passed to getChatItemImage; it is false unless something sets it.
     */
    private var hasChatBubbles = false

    /**
     * The view lookups below depend on these ids being present in the inflated landscape layout.
     */
    init {
        ConstraintLayout.inflate(
            context,
            R.layout.consumer_kit_dialog_audio_multiple_choice_landscape,
            parentLayout
        )
        listView = parentLayout.findViewById(R.id.listView)
        startImage = parentLayout.findViewById(R.id.startImage)
        endImage = parentLayout.findViewById(R.id.endImage)
        dialogImage = parentLayout.findViewById(R.id.dialogImage)
        horizontalGuideline = parentLayout.findViewById(R.id.horizontalGuideline)
        verticalEndGuideline = parentLayout.findViewById(R.id.verticalEndGuideline)
    }

    /**
     * Set by showAnswerResults; it makes onRepeat play the feedback audio instead of the dialog
     * audio.
     */
    private var isAnswerShown = false

    /**
     * The answer counts as correct when StringListValidation accepts the selected choice against a
     * list holding only userFriendlyAnswer; each call stamps a new Date.
     */
    override fun getAnswer(): Answer<List<String>> {

        val nonEmptyAnswer = listOf(userFriendlyAnswer)
        val selectedChoice = questionMultipleChoiceLayout.selectedChoice
        val validation = StringListValidation(nonEmptyAnswer, selectedChoice)

        return Answer(
            slideId = content.slideId,
            answer = selectedChoice,
            answeredAt = Date(),
            isCorrect = validation.isAnswerValid()
        )
    }

    override fun showAnswerResults() {
        isAnswerShown = true

        // The choice layout marks its result first; the correctness is then taken from a fresh
        // getAnswer call.
        questionMultipleChoiceLayout.showAnswerResult()
        val isAnswerCorrect = getAnswer().isCorrect

        // The answer holds one filler per gap, separated by "|". For example, "am | going" gives
        // "am" for $1 and "going" for $2, trimmed when inserted.
        val filler = content.answer.split("|")

        val dialogSentences = content.dialogSentences
        val filledDialogSentences = dialogSentences.mapIndexed { index, sentence ->
            var filledSentence = sentence
            // The template "$${fillerIndex + 1}" produces the literal placeholders $1, $2 and so
            // on.
            filler.indices.forEach { fillerIndex ->
                filledSentence = filledSentence.replace(
                    "$${fillerIndex + 1}",
                    filler[fillerIndex].trim()
                )
            }

            // Only sentences that contained a placeholder change here, and only those get the
            // correctness-dependent bubble tint.
            val varietyRandomEnabled = filledSentence != sentence

            val chatItemBackground =
                getChatBubbleBackground(varietyRandomEnabled, true, isAnswerCorrect)

            val newDialogSentence = ListItemData(
                text = filledSentence.capitalize(Configuration.locale),
                side = getChatItemSide(index, content.chatStartSide),
                image = getChatItemImage(
                    hasChatBubbles,
                    getChatItemSide(index, content.chatStartSide),
                    content.startImage,
                    content.endImage
                ),
                bubbleTint = chatItemBackground
            )

            return@mapIndexed newDialogSentence
        }

        // The adapter is replaced with the full, filled list, so the last line is present even if
        // addChatLastItem never ran.
        listAdapter.updateList(filledDialogSentences)
        listView.smoothScrollToPosition(listAdapter.itemCount - 1)

        // Playback of the result sound and the feedback audio starts after the list update.
        playFeedbackAudioWithResult(isAnswerCorrect)
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun getSlideLifecycleListener(): SlideLifecycleListener {
        return object : SlideLifecycleListener {
            /**
             * Releasing stops the pending completion-driven reveal, so the last line is added here
             * directly.
             */
            override fun onSlidePause() {
                audioPlayer.release()
                addChatLastItem()
            }

            override fun onDestroy() {
                audioPlayer.release()
            }
        }
    }

    /**
     * Playback restarts from the beginning. Before the answer is shown, the last line is revealed
     * at once, because no completion listener is set again here.
     */
    override fun onRepeat() {
        audioPlayer.release()
        if (isAnswerShown) {
            audioPlayer.setAudioGroups(feedbackAudioGroupsSorted).play()
        } else {
            audioPlayer.setAudioGroups(getChatItemToPlay()).play()
            addChatLastItem()
        }
    }

    override fun isContentValidationBroken(): Boolean {
        val contentValidator = DialogAudioMultipleChoiceContentValidator(content)
        return contentValidator.isValidationBroken()
    }

    /**
     * The choice layout has to exist before bindContent, because the layout helpers call
     * setStartId on it.
     */
    override fun bindSlide() {
        questionMultipleChoiceLayout =
            QuestionMultipleChoiceLayout(parentLayout, interactiveSlideHelper)
        bindContent(content)
    }

    private fun bindContent(multipleChoiceContent: DialogAudioMultipleChoiceContent) {
        // One picture at the bottom is used for the SINGLE_IMAGE layout or when no end image
        // exists; otherwise images flank the list. This guarantees endImage is non-null in
        // tabletImages.
        val useImageBottomLayout =
            multipleChoiceContent.property.layout == "SINGLE_IMAGE" ||
                    multipleChoiceContent.endImage == null

        if (useImageBottomLayout) {
            imageBottomListTop(multipleChoiceContent)
        } else {
            tabletImages()

            hasChatBubbles = false
        }

        userFriendlyAnswer = Text.replaceColumnWithComma(multipleChoiceContent.answer)
        val answers = multipleChoiceContent.additionalTerms
        val noColumnAnswers = answers.map { Text.replaceColumnWithComma(it) }
        // Both the correct answer and the distractors get the id -1L. Shuffling varies the
        // position of the correct answer on each bind.
        val correctAnswerData = SelectableAnswerData(-1L, true, userFriendlyAnswer)
        val noColumnData = noColumnAnswers.map { SelectableAnswerData(-1L, false, it) }
        val selectableAnswerDataList =
            noColumnData.plus(correctAnswerData).shuffled()
        questionMultipleChoiceLayout.bindData(alternatives = selectableAnswerDataList)

        listView.setHasFixedSize(false)
        // The divider drawable must exist in resources; the !! throws otherwise.
        listView.addItemDecoration(
            DividerItemDecoration(listView.context, RecyclerView.VERTICAL).apply {
                val drawable = ContextCompat.getDrawable(
                    this@DialogAudioMultipleChoiceViewHolder.listView.context,
                    R.drawable.consumer_kit_item_decoration_dialog
                )!!
                setDrawable(drawable)
            }
        )
        listAdapter = ListAdapter()
        listView.adapter = listAdapter

        audioGroupsSorted =
            multipleChoiceContent.audioGroups.sortedBy { it.order }
        feedbackAudioGroupsSorted =
            multipleChoiceContent.feedbackAudioGroups.sortedBy { it.order }

        // The number of "|"-separated fillers decides how many placeholders, $1 up to $n, become
        // "...".
        val filler = multipleChoiceContent.answer.split("|")

        val dialogSentences = multipleChoiceContent.dialogSentences
        val listDialogSentences = dialogSentences.mapIndexed { index, sentence ->
            var filledSentence = sentence
            filler.indices.forEach { fillerIndex ->
                filledSentence = filledSentence.replace("$${fillerIndex + 1}", "...")
                // The dot spacing is normalized after each placeholder replacement, so adjacent
                // gaps are handled one by one.
                filledSentence = Text.threeDotsWithSpaceBeforeDot(filledSentence)
            }

            val chatItemImage: SimpleImage?
            chatItemImage = getChatItemImage(
                hasChatBubbles,
                getChatItemSide(index, multipleChoiceContent.chatStartSide),
                multipleChoiceContent.startImage,
                multipleChoiceContent.endImage
            )

            // Lines with a gap get the varied bubble background; other lines get the plain one.
            val varietyRandomEnabled = filledSentence != sentence
            val chatBubbleDrawable = getChatBubbleBackground(varietyRandomEnabled)
            val itemData = ListItemData(
                text = filledSentence.capitalize(Configuration.locale),
                side = getChatItemSide(index, multipleChoiceContent.chatStartSide),
                image = chatItemImage,
                bubbleTint = chatBubbleDrawable
            )

            return@mapIndexed itemData
        }
        dialogTextList = listDialogSentences

        // Shows all but the last line; for 4 lines, items 0 to 2 are shown. This needs at least
        // one sentence, since subList(0, -1) throws on an empty list.
        listAdapter.updateList(dialogTextList.subList(0, dialogTextList.lastIndex))

        val audioItemToPlay = getChatItemToPlay()
        // Without audio for the shown lines, the last line appears immediately and nothing is
        // played.
        if (audioItemToPlay.isEmpty()) {
            addChatLastItem()
            return
        }

        // Both the completion and the error callback reveal the last line, so a failed playback
        // does not hide it.
        audioPlayer
            .setAudioGroups(audioItemToPlay)
            .setOnCompletionListener {
                addChatLastItem()
            }
            .setOnErrorListener {
                addChatLastItem()
            }
            .play()
    }

    /**
     * Shows the single dialog image, hides the side images, and fits the list between the top
     * margin, the horizontal guideline and the vertical end guideline.
     */
    private fun imageBottomListTop(content: DialogAudioMultipleChoiceContent) {
        ConstraintSet().apply {
            clone(parentLayout)

            setVisibility(dialogImage.id, View.VISIBLE)
            setVisibility(startImage.id, View.GONE)
            setVisibility(endImage.id, View.GONE)

            connect(listView.id, TOP, PARENT_ID, TOP, margin8dp)
            connect(listView.id, BOTTOM, horizontalGuideline.id, TOP)

            connect(listView.id, START, PARENT_ID, START)
            connect(listView.id, END, verticalEndGuideline.id, START)
        }.applyTo(parentLayout)

        // Anchors the choice layout to the list view's id.
        questionMultipleChoiceLayout.setStartId(listView.id)

        Image.loadTo(content.startImage, dialogImage)
    }

    /**
     * Lays out the start image, the list and the end image as columns. The widths come from
     * percentage resources and the horizontal biases are set to zero, so each column starts at its
     * left edge.
     */
    private fun tabletImages() {
        ConstraintSet().also { set ->
            set.clone(parentLayout)

            set.setVisibility(startImage.id, View.VISIBLE)
            set.setVisibility(endImage.id, View.VISIBLE)
            set.setVisibility(dialogImage.id, View.GONE)

            set.setHorizontalBias(startImage.id, 0f)
            set.constrainPercentWidth(
                startImage.id,
                ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_image_column_percentage)
            )

            set.constrainPercentWidth(
                listView.id,
                ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_dialog_column_percentage)
            )
            set.setHorizontalBias(listView.id, 0f)
            set.connect(listView.id, TOP, PARENT_ID, TOP, margin8dp)
            set.connect(listView.id, BOTTOM, PARENT_ID, BOTTOM, margin8dp)
            set.connect(listView.id, START, startImage.id, END, margin8dp)
            set.connect(listView.id, END, PARENT_ID, END)

            set.connect(endImage.id, START, listView.id, END, margin8dp)
            set.setHorizontalBias(endImage.id, 0f)
            set.constrainPercentWidth(
                endImage.id,
                ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_image_column_percentage)
            )

            set.applyTo(parentLayout)
        }

        // In this layout the choice layout is anchored to the end image instead of the list.
        questionMultipleChoiceLayout.setStartId(endImage.id)

        Image.loadTo(content.endImage!!, endImage)
        Image.loadTo(content.startImage, startImage)
    }

    private fun phoneImages() {
        ConstraintSet().also { set ->
            set.clone(parentLayout)

            set.setVisibility(startImage.id, View.GONE)
            set.setVisibility(endImage.id, View.GONE)
            set.setVisibility(dialogImage.id, View.GONE)

            set.setHorizontalBias(listView.id, 0f)
            set.connect(listView.id, TOP, PARENT_ID, TOP, margin8dp)
            set.connect(listView.id, BOTTOM, PARENT_ID, BOTTOM, margin8dp)
            set.connect(listView.id, START, PARENT_ID, START, margin8dp)
            set.connect(listView.id, END, PARENT_ID, END)
            set.constrainPercentWidth(
                listView.id,
                ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_dialog_column_percentage) +
                        2 * ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_image_column_percentage)
            )

            set.applyTo(parentLayout)
        }

        questionMultipleChoiceLayout.setStartId(listView.id)
    }

    // Audio for every dialog line except the last one, which is revealed by addChatLastItem
    private fun getChatItemToPlay(): List<AudioGroup> {
        // For 4 dialog lines and 5 audio groups, groups 0 to 2 play; with 2 groups, both play. A
        // dialog with a single line plays nothing.
        if (audioGroupsSorted.isEmpty() || dialogTextList.size == 1) {
            return listOf()
        }
        val groupsPerDialogItem = dialogTextList.size - 1
        return audioGroupsSorted.subList(0, minOf(groupsPerDialogItem, audioGroupsSorted.size))
    }

    private fun addChatLastItem() {
        // Adds the last line only while exactly size - 1 items are shown, so repeated triggers
        // from completion, error, pause or repeat never duplicate it, and after showAnswerResults
        // the call does nothing.
        if (listAdapter.itemCount == dialogTextList.size - 1) {
            listAdapter.addToList(dialogTextList.last())
            listView.smoothScrollToPosition(listAdapter.itemCount - 1)
        }
    }

    /**
     * Plays the bundled success or incorrect sound. Setting a new completion listener replaces the
     * one from bindContent, and the feedback groups follow only if any exist.
     */
    private fun playFeedbackAudioWithResult(correctness: Boolean) {
        if (correctness) {
            audioPlayer.setAudioUri(getRawResourceUri(context, R.raw.consumer_kit_success))
        } else {
            audioPlayer.setAudioUri(getRawResourceUri(context, R.raw.consumer_kit_incorrect))
        }
        audioPlayer.setOnCompletionListener {
            if (feedbackAudioGroupsSorted.isEmpty()) {
                return@setOnCompletionListener
            }
            audioPlayer.setAudioGroups(feedbackAudioGroupsSorted).play()
        }.play()
    }

    /**
     * This holder plays its own result sound in playFeedbackAudioWithResult, so it tells the
     * parent not to play one.
     */
    override fun canParentPlayResultAudio(): Boolean = false

}
