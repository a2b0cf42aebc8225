/*
 * Drives a multiple-choice dialogue slide with audio, inflating its landscape layout into the
 * parent and binding everything when bindSlide runs. bindContent chooses a single-image, tablet or
 * phone arrangement and deals the shuffled options onto up to four radio buttons. It then shows
 * every dialogue sentence but the last, with gaps as "...", and plays all audio groups but the
 * last before revealing the final sentence. showAnswerResults marks the options, blocks further
 * clicks, refills the dialogue with the answer parts and plays the last audio group. The lateinit
 * state filled by bindContent must exist before getAnswer, showAnswerResults or onRepeat are
 * called.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.audio

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.Configuration
import de.dortevo.university.consumerkit.ErrorListener
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.RepeatSlide
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.dialog.DialogueBubbleData
import de.dortevo.university.consumerkit.slide.common.dialog.getChatBubbleBackground
import de.dortevo.university.consumerkit.slidenavigation.OnAnswerCheckedListener
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.StringListValidation
import java.util.Date
import kotlin.math.min

class DialogueAudioMultipleChoiceViewHolder(
    private val parentLayout: ConstraintLayout,
    private val slideErrorListener: ErrorListener,
    private val content: DialogueAudioMultipleChoiceContent
) : BaseViewHolder<DialogueAudioMultipleChoiceContent, List<String>>, ShowAnswerSlide, RepeatSlide {

    private val context = parentLayout.context
    private val resources = context.resources
    /**
     * Built on first use; it is released on pause, destroy and every repeat, and later calls set
     * new audio groups on the same instance.
     */
    private val audioPlayer: SlideAudioPlayerImpl by lazy {
        SlideAudioPlayerImpl(context, slideErrorListener)
    }
    private val margin8dp = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_8)

    /**
     * These four are assigned only in bindContent, so reading any of them before bindSlide throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listAdapter: ListAdapter
    private lateinit var userFriendlyAnswer: String
    private lateinit var audioGroupsSorted: List<AudioGroup>
    private lateinit var dialogTextList: List<DialogueBubbleData>
    /**
     * Set by bindContent before the bubbles are built and copied into every DialogueBubbleData;
     * the single-image branch leaves it false.
     */
    private var hasChatBubbles = false
    private var isAnswerShown = false

    /**
     * Kotlin runs initializers and init blocks in declaration order, so the layout must be
     * inflated here, above the findViewById properties that follow.
     */
    init {
        View.inflate(
            context,
            R.layout.consumer_kit_dialogue_audio_multiple_choice_landscape,
            parentLayout
        )
    }

    private val answersLayout: ConstraintLayout = parentLayout.findViewById(R.id.answersLayout)
    private val scrollView: ScrollView = parentLayout.findViewById(R.id.scrollView)
    private val listView: RecyclerView = parentLayout.findViewById(R.id.listView)

    private val firstCheckBox: RadioButton = parentLayout.findViewById(R.id.firstCheckBox)
    private val secondCheckBox: RadioButton = parentLayout.findViewById(R.id.secondCheckBox)
    private val thirdCheckBox: RadioButton = parentLayout.findViewById(R.id.thirdCheckBox)
    private val fourthCheckBox: RadioButton = parentLayout.findViewById(R.id.fourthCheckBox)

    private val startImage: ImageView = parentLayout.findViewById(R.id.startImage)
    private val endImage: ImageView = parentLayout.findViewById(R.id.endImage)
    private val dialogueImage: ImageView = parentLayout.findViewById(R.id.dialogueImage)

    private val horizontalGuideline: Guideline = parentLayout.findViewById(R.id.horizontalGuideline)
    private val verticalEndGuideline: Guideline = parentLayout.findViewById(R.id.verticalEndGuideline)

    /**
     * Holds all four buttons at first; bindSlide narrows it to the buttons actually used, and
     * every later loop works only on that narrowed list.
     */
    private var viewList: List<RadioButton> = arrayListOf(
        firstCheckBox,
        secondCheckBox,
        thirdCheckBox,
        fourthCheckBox
    )

    override val interactiveSlideHelper: InteractiveSlideHelper = InteractiveSlideHelper()

    /**
     * Compares the text of the checked buttons with the comma form of the answer; because
     * setCheckedRadioButton leaves at most one button checked, the selected list has zero or one
     * entries.
     */
    override fun getAnswer(): Answer<List<String>> {
            val correctAnswers = listOf(userFriendlyAnswer)
            val userSelectedAnswers = viewList
                .filter { it.isChecked }
                .map { it.text.toString() }

            return Answer(
                content.slideId,
                userSelectedAnswers,
                Date(),
                StringListValidation(correctAnswers, userSelectedAnswers).isAnswerValid()
            )
        }

    override fun showAnswerResults() {
        isAnswerShown = true
        // Ends up as the correct option the user left unchecked, or null when the user picked it,
        // and is handed to showCanScrollAnswer.
        var correctInactiveView: RadioButton? = null
        viewList.forEach {
            val itemAnswer = it.text.toString()
            val isItemChecked = it.isChecked
            val isResultCorrect = itemAnswer == userFriendlyAnswer
            interactiveSlideHelper.addResultImageToStartCenterCompoundButtonText(it, isResultCorrect, isItemChecked)
            if (isResultCorrect && !isItemChecked) {
                correctInactiveView = it
            }
        }
        interactiveSlideHelper.showCanScrollAnswer(correctInactiveView, scrollView)
        interactiveSlideHelper.addClickBlockerView(answersLayout)

        val isAnswerCorrect = getAnswer().isCorrect
        val answerVariations = content.answer.split("|")
        val newList = content.dialogueSentences.map { sentence ->
            var withAnswer = sentence
            // Placeholders are "$1", "$2", ... in the order of the answer parts
            for (i in 1..answerVariations.size) {
                withAnswer = withAnswer.replace("\$$i", answerVariations[i - 1].trim())
            }
            // True only for sentences that held a placeholder, so only the gap bubbles get the
            // result-coloured background.
            val isBubbleIncorrect = withAnswer != sentence
            val bubbleBackground = getChatBubbleBackground(isBubbleIncorrect, true, isAnswerCorrect)
            DialogueBubbleData(
                withAnswer.capitalize(Configuration.locale),
                hasChatBubbles,
                bubbleBackground
            )
        }

        // Replaces the list with every sentence, the last included, so the final bubble appears
        // even if chat audio was still playing.
        listAdapter.updateList(newList)
        listView.smoothScrollToPosition(listAdapter.listSize() - 1)
        // The highest-order audio group is kept for the answer reveal; the chat playback never
        // includes it.
        audioPlayer.setAudioGroup(audioGroupsSorted.last()).play()
    }

    override fun setUserActionListener(listener: () -> Unit) {
        interactiveSlideHelper.setUserFirstActionListener(listener)
    }

    override fun getSlideLifecycleListener(): SlideLifecycleListener {
        return object : SlideLifecycleListener {

            override fun onSlideResume() {
                super.onSlideResume()
            }

            override fun onSlidePause() {
                audioPlayer.release()
            }

            override fun onDestroy() {
                audioPlayer.release()
            }
        }
    }

    /**
     * Stops current playback first; before the answer is shown it replays the chat audio without a
     * completion listener and calls addChatLastItem directly, which adds nothing if the last
     * bubble is already present.
     */
    override fun onRepeat() {
        audioPlayer.release()
        if (isAnswerShown) {
            audioPlayer.setAudioGroup(audioGroupsSorted.last()).play()
        } else {
            audioPlayer.setAudioGroups(getChatItemToPlay()).play()
            addChatLastItem()
        }
    }

    override fun isContentValidationBroken(): Boolean {
        return DialogueAudioMultipleChoiceContentValidator(content).isValidationBroken()
    }

    override fun bindSlide() {
        // One button per additional term plus one for the answer, e.g. two additional terms give
        // three buttons; listeners are set afterwards so only the kept buttons get them.
        viewList = setUpViewsList(content.additionalTerms.size + 1, viewList)
        setViewListeners()
        bindContent(content)
    }

    private fun bindContent(content: DialogueAudioMultipleChoiceContent) {
        // The single-image arrangement wins whenever there is no end image, so the tablet and
        // phone branches can rely on content.endImage being non-null.
        if (content.property.layout == "SINGLE_IMAGE" || content.endImage == null) {
            imageBottomListTop(content)
        } else {
            if (resources.getBoolean(R.bool.consumer_kit_is_tablet)) {
                hasChatBubbles = false
                tabletImages()
            } else {
                hasChatBubbles = true
                phoneImages()
            }
        }

        // Options are shown and compared with "|" turned into ",", e.g. "went|home" becomes
        // "went,home"; getAnswer and showAnswerResults both compare against this string.
        userFriendlyAnswer = content.answer.replace("|", ",")
        // The answer joins the additional terms before shuffling, so the list has exactly as many
        // entries as viewList and each index has a button.
        val allAnswers = (content.additionalTerms.map { it.replace("|", ",") } + userFriendlyAnswer).shuffled()

        allAnswers.forEachIndexed { index, answer ->
            viewList[index].text = answer
        }

        listView.setHasFixedSize(false)
        val dividerItemDecoration = DividerItemDecoration(
            listView.context,
            DividerItemDecoration.VERTICAL
        )

        val decorationDialog = ContextCompat.getDrawable(listView.context, R.drawable.consumer_kit_item_decoration_dialog)!!
        dividerItemDecoration.setDrawable(decorationDialog)
        listView.addItemDecoration(dividerItemDecoration)
        listAdapter = ListAdapter(content.startImage, content.endImage)
        listView.adapter = listAdapter

        // Sorted by order so the last group is the answer reveal and the ones before it are the
        // chat audio, as getChatItemToPlay and showAnswerResults assume.
        audioGroupsSorted = content.audioGroups.sortedBy { it.order }
        val answerVariationSize = content.answer.split("|").size
        dialogTextList = content.dialogueSentences.map {
            val dialogueText = it
            var bubbleText = it

            // Replace indexes
            for(i in 1..answerVariationSize) {
                // Before answering, every placeholder from "$1" up to the number of answer parts
                // is hidden as "...".
                bubbleText = bubbleText.replace("\$$i", "...")
            }
            val isBubbleIncorrect = bubbleText != dialogueText
            val bubbleBackground = getChatBubbleBackground(isBubbleIncorrect)
            DialogueBubbleData(bubbleText.capitalize(Configuration.locale), hasChatBubbles,  bubbleBackground)
        }
        // The last sentence is held back; addChatLastItem adds it once the chat audio has
        // finished.
        listAdapter.updateList(dialogTextList.subList(0, dialogTextList.lastIndex))

        val chatItemToPlay = getChatItemToPlay()
        // With no chat audio the last bubble is shown at once, otherwise only when playback
        // completes.
        if (chatItemToPlay.isEmpty()) {
            addChatLastItem()
        } else {
            audioPlayer
                .setAudioGroups(chatItemToPlay)
                .setOnCompletionListener {
                    addChatLastItem()
                }
                .play()
        }
    }

    /**
     * Shows the single dialogue image and hides both side images, letting the list span from the
     * top margin down to the horizontal guideline and across to the vertical end guideline.
     */
    private fun imageBottomListTop(content: DialogueAudioMultipleChoiceContent) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(parentLayout)

        // Set up image
        constraintSet.setVisibility(dialogueImage.id, View.VISIBLE)
        constraintSet.setVisibility(startImage.id, View.GONE)
        constraintSet.setVisibility(endImage.id, View.GONE)

        // Set up full width RecyclerView
        constraintSet.connect(listView.id, ConstraintSet.TOP, PARENT_ID, ConstraintSet.TOP, margin8dp)
        constraintSet.connect(listView.id, ConstraintSet.BOTTOM, horizontalGuideline.id, ConstraintSet.TOP)
        constraintSet.connect(listView.id, ConstraintSet.START, PARENT_ID, ConstraintSet.START)
        constraintSet.connect(listView.id, ConstraintSet.END, verticalEndGuideline.id, ConstraintSet.START)

        constraintSet.applyTo(parentLayout)
        Image.loadTo(content.startImage, dialogueImage)
    }

    /**
     * Lays out three columns from the start edge: start image, dialogue list and end image, each
     * given a width percentage from resources, and attaches the scroll view with the answers after
     * the end image.
     */
    private fun tabletImages() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(parentLayout)

        constraintSet.setVisibility(startImage.id, View.VISIBLE)
        constraintSet.setVisibility(endImage.id, View.VISIBLE)
        constraintSet.setVisibility(dialogueImage.id, View.GONE)

        constraintSet.setHorizontalBias(startImage.id, 0f)
        constraintSet.constrainPercentWidth(startImage.id, ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_image_column_percentage))

        constraintSet.constrainPercentWidth(listView.id, ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_dialog_column_percentage))
        constraintSet.setHorizontalBias(listView.id, 0f)
        constraintSet.connect(listView.id, ConstraintSet.TOP, PARENT_ID, ConstraintSet.TOP, margin8dp)
        constraintSet.connect(listView.id, ConstraintSet.BOTTOM, PARENT_ID, ConstraintSet.BOTTOM, margin8dp)
        constraintSet.connect(listView.id, ConstraintSet.START, startImage.id, ConstraintSet.END, margin8dp)
        constraintSet.connect(listView.id, ConstraintSet.END, PARENT_ID, ConstraintSet.END)

        constraintSet.connect(endImage.id, ConstraintSet.START, listView.id, ConstraintSet.END, margin8dp)
        constraintSet.setHorizontalBias(endImage.id, 0f)
        constraintSet.constrainPercentWidth(endImage.id, ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_image_column_percentage))

        constraintSet.connect(scrollView.id, ConstraintSet.START, endImage.id, ConstraintSet.END, margin8dp)
        constraintSet.applyTo(parentLayout)

        Image.loadTo(content.endImage!!, endImage)
        Image.loadTo(content.startImage, startImage)
    }

    private fun phoneImages() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(parentLayout)

        constraintSet.setVisibility(startImage.id, View.GONE)
        constraintSet.setVisibility(endImage.id, View.GONE)
        constraintSet.setVisibility(dialogueImage.id, View.GONE)

        constraintSet.setHorizontalBias(listView.id, 0f)
        constraintSet.connect(listView.id, ConstraintSet.TOP, PARENT_ID, ConstraintSet.TOP, margin8dp)
        constraintSet.connect(listView.id, ConstraintSet.BOTTOM, PARENT_ID, ConstraintSet.BOTTOM, margin8dp)
        constraintSet.connect(listView.id, ConstraintSet.START, PARENT_ID, ConstraintSet.START, margin8dp)
        constraintSet.connect(listView.id, ConstraintSet.END, PARENT_ID, ConstraintSet.END)

        // The list takes the width of the dialogue column plus both image columns, e.g. a dialogue
        // share of 0.4 and an image share of 0.2 give 0.4 + 0.2 × 2 = 0.8.
        val listViewWidth = ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_dialog_column_percentage) +
                ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_image_column_percentage) * 2

        constraintSet.constrainPercentWidth(listView.id, listViewWidth)
        constraintSet.connect(scrollView.id, ConstraintSet.START, listView.id, ConstraintSet.END, margin8dp)
        constraintSet.applyTo(parentLayout)
    }

    /**
     * Returns the chat audio groups, capped by the number of sentences shown before the last one.
     */
    private fun getChatItemToPlay(): List<AudioGroup> {
        // Every group except the last belongs to the chat.
        val chatAudioCount = audioGroupsSorted.size - 1
        return if (chatAudioCount == 0) {
            emptyList()
        } else {
            val lastChatItemIndex = dialogTextList.size - 1
            // Example: four groups and five sentences give min(4, 3) = 3 groups; four groups and
            // three sentences give min(2, 3) = 2.
            audioGroupsSorted.subList(0, min(lastChatItemIndex, chatAudioCount))
        }
    }

    private fun addChatLastItem() {
        // The last sentence is added only while the list holds exactly all the others, so a second
        // call does nothing, and so does a call after showAnswerResults has filled the list.
        val isChatEnd = listAdapter.listSize() == dialogTextList.size - 1
        if (isChatEnd) {
            listAdapter.addToList(dialogTextList.last())
            listView.smoothScrollToPosition(listAdapter.listSize() - 1)
        }
    }

    private fun setUpViewsList(selectableAnswers: Int, list: List<RadioButton>): List<RadioButton> {
        // The first two buttons are never hidden here; the third and fourth are shown only when
        // that many options exist.
        fourthCheckBox.visibility = if (selectableAnswers >= 4) View.VISIBLE else View.GONE
        thirdCheckBox.visibility = if (selectableAnswers >= 3) View.VISIBLE else View.GONE
        // The count cannot exceed four, the number of buttons in the list.
        return list.subList(0, selectableAnswers)
    }

    private fun setViewListeners() {
        viewList.forEach {
            it.setOnClickListener { _ ->
                interactiveSlideHelper.invokeUserFirstAction()
                setCheckedRadioButton(it)
            }
        }
    }

    /**
     * Unchecks every other button in viewList so that at most one stays checked.
     */
    private fun setCheckedRadioButton(compoundButton: CompoundButton) {
        viewList.forEach {
            it.isChecked = compoundButton.id == it.id
        }
    }

    override fun setOnAnswerCheckedListener(listener: OnAnswerCheckedListener) {
    }
}
