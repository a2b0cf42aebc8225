/*
 * Renders a dialogue slide in which the user picks, from two to four radio buttons, the text that
 * fills the numbered placeholders in the dialogue sentences. bindSlide must run before anything
 * else: it derives the comma-joined correct answer, trims the buttons to the option count, wires
 * the clicks, then fills shuffled options and a bubble list with each placeholder masked.
 * getAnswer reports the checked button's text with its validity, and showAnswerResults marks every
 * button, blocks further clicks and rebuilds the bubbles with the real answer parts. The
 * ListAdapter owns the bubble list shown in the RecyclerView.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.simple

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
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
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.dialog.DialogueBubbleData
import de.dortevo.university.consumerkit.slide.common.dialog.getChatBubbleBackground
import de.dortevo.university.consumerkit.slidenavigation.OnAnswerCheckedListener
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.validation.StringListValidation
import java.util.Date

class DialogueMultipleChoiceViewHolder(
    private val parentLayout: ConstraintLayout,
    private val slideErrorListener: ErrorListener,
    private val content: DialogueMultipleChoiceContent
) : BaseViewHolder<DialogueMultipleChoiceContent, List<String>>, ShowAnswerSlide {

    private val resources = parentLayout.context.resources

    /**
     * The layout is inflated here, before the findViewById initializers below, because Kotlin runs
     * property initializers and init blocks in declaration order; moving this block after them
     * would make every lookup fail.
     */
    init {
        ConstraintLayout.inflate(parentLayout.context, R.layout.consumer_kit_dialogue_multiple_choice_landscape, parentLayout)
    }

    private val answersLayout: ConstraintLayout = parentLayout.findViewById(R.id.answersLayout)
    private val scrollView: ScrollView = parentLayout.findViewById(R.id.scrollView)
    private val startImage: ImageView = parentLayout.findViewById(R.id.startImage)
    private val endImage: ImageView = parentLayout.findViewById(R.id.endImage)
    private val listView: RecyclerView = parentLayout.findViewById(R.id.listView)

    private val firstCheckBox: RadioButton = parentLayout.findViewById(R.id.firstCheckBox)
    private val secondCheckBox: RadioButton = parentLayout.findViewById(R.id.secondCheckBox)
    private val thirdCheckBox: RadioButton = parentLayout.findViewById(R.id.thirdCheckBox)
    private val fourthCheckBox: RadioButton = parentLayout.findViewById(R.id.fourthCheckBox)
    /**
     * Declared var because bindSlide replaces it with only the buttons in use; every later method
     * iterates this trimmed list.
     */
    private var radioButtonList: List<RadioButton> = arrayListOf(firstCheckBox, secondCheckBox, thirdCheckBox, fourthCheckBox)
    override val interactiveSlideHelper = InteractiveSlideHelper()
    /**
     * Set in bindSlide; reading it earlier through getAnswer or showAnswerResults throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userFriendlyAnswer: String
    private lateinit var listAdapter: ListAdapter

    /**
     * The answer value is the text of each checked button, which is at most one because
     * setCheckedRadioButton unchecks the rest. Validity passes that list and a one-element list
     * holding the correct answer to StringListValidation. For example, answer "cat|dog" becomes
     * "cat,dog", which is the label of one button.
     */
    override fun getAnswer(): Answer<List<String>> = Answer(
            content.slideId,
            radioButtonList.filter { it.isChecked }.map { it.text.toString() },
            Date(),
            StringListValidation(listOf(userFriendlyAnswer), radioButtonList.filter { it.isChecked }.map { it.text.toString() }).isAnswerValid()
        )

    override fun showAnswerResults() {
        var userCorrectAnswer: View? = null
        radioButtonList.forEach { radioButton ->
            val correct = radioButton.text.toString() == userFriendlyAnswer
            val checked = radioButton.isChecked
            interactiveSlideHelper.addResultImageToStartCenterCompoundButtonText(radioButton, correct, checked)
            // Keeps the correct button only when the user left it unchecked, so it is null after a
            // right pick; showCanScrollAnswer receives it with the scroll view.
            if (correct && !checked) {
                userCorrectAnswer = radioButton
            }
        }
        interactiveSlideHelper.showCanScrollAnswer(userCorrectAnswer, scrollView)
        interactiveSlideHelper.addClickBlockerView(answersLayout)
        val answerList = content.answer.split("|")
        val isCorrectAnswer = answer.isCorrect
        val chatBubbleList = content.dialogueSentences.map {
            var mappedChatBubble = it
            answerList.forEachIndexed { index, item ->
                mappedChatBubble = mappedChatBubble.replace("$${index + 1}", item.trim())
            }
            // The background depends on whether this sentence had a placeholder and on whether the
            // answer was correct.
            val chatBubbleBackground = getChatBubbleBackground(mappedChatBubble != it, true, isCorrectAnswer)
            DialogueBubbleData(mappedChatBubble.capitalize(Configuration.locale), hasChatBubbleImage(), chatBubbleBackground)
        }
        listAdapter.updateList(chatBubbleList)
    }

    override fun setUserActionListener(listener: () -> Unit) {
        interactiveSlideHelper.setUserFirstActionListener(listener)
    }

    override fun isContentValidationBroken(): Boolean {
        return DialogueMultipleChoiceContentValidator(content).isValidationBroken()
    }

    /**
     * Order matters: userFriendlyAnswer must exist before bindContent places it among the options,
     * and the list is trimmed before setViewListeners so hidden buttons get no click handlers.
     */
    override fun bindSlide() {
        userFriendlyAnswer = content.answer.replace("|", ",")
        // One button per additional term plus one for the correct answer; two additional terms
        // give three buttons and hide the fourth.
        radioButtonList = setUpRadioButtonList(content.additionalTerms.size + 1, radioButtonList)
        setViewListeners()
        bindContent(content)
    }

    override fun setOnAnswerCheckedListener(listener: OnAnswerCheckedListener) {

    }

    private fun bindContent(content: DialogueMultipleChoiceContent) {
        bindImages(content)

        //first Normalize
        val additionalTerms = content.additionalTerms.map { term ->
            term.replace("|", ",")
        }

        //second add and shuffle
        (additionalTerms + userFriendlyAnswer).shuffled().forEachIndexed { index, additionalTerm ->
            radioButtonList[index].text = additionalTerm
        }

        // During play every placeholder from $1 up to the number of answer parts shows "..."
        // instead of its text.
        val answerList = content.answer.split("|")
        val chatBubbleList = content.dialogueSentences.map {
            var mappedChatBubble = it
            answerList.forEachIndexed { index, _ ->
                mappedChatBubble = mappedChatBubble.replace("$${index + 1}", "...")
            }
            // Unlike showAnswerResults, the background here depends only on whether the sentence
            // contained a placeholder.
            DialogueBubbleData(
                mappedChatBubble.capitalize(Configuration.locale),
                isUsingLightBackgroundForRightBubble = hasChatBubbleImage(),
                chatBubbleBackground = getChatBubbleBackground(
                    isSentenceToReplace = mappedChatBubble != it
                )
            )
        }

        val itemDecorator = DividerItemDecoration(listView.context, DividerItemDecoration.VERTICAL)
        // The non-null assertion throws if the divider drawable cannot be loaded.
        itemDecorator.setDrawable(ContextCompat.getDrawable(listView.context, R.drawable.consumer_kit_item_decoration_dialog)!!)
        listView.addItemDecoration(itemDecorator)
        // A new adapter is created each time content is bound, carrying the images for the two
        // speaker sides.
        listAdapter = ListAdapter(content.startImage, content.endImage)
        listView.adapter = listAdapter
        listAdapter.updateList(chatBubbleList)
    }

    /**
     * Chooses one of three layouts. With two images on a phone, both image views are hidden and
     * the list width is the dialog share plus twice the image share. With two images on a tablet,
     * both are shown and the list gets the dialog share. Otherwise only the start image is shown
     * and the list gets the dialog share plus one image share.
     */
    private fun bindImages(content: DialogueMultipleChoiceContent) {
        ConstraintSet().apply {
            clone(parentLayout)
            val useChatBubbleImage: Boolean = hasChatBubbleImage()
            if (useChatBubbleImage) {
                setVisibility(startImage.id, View.GONE)
                setVisibility(endImage.id, View.GONE)
                constrainPercentWidth(
                    listView.id,
                    ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_dialog_column_percentage) +
                            2 * ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_image_column_percentage)
                )
            } else {
                if (content.imagesCount == 2) {
                    setVisibility(startImage.id, View.VISIBLE)
                    setVisibility(endImage.id, View.VISIBLE)
                    constrainPercentWidth(
                        listView.id,
                        ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_dialog_column_percentage)
                    )
                } else {
                    setVisibility(startImage.id, View.VISIBLE)
                    setVisibility(endImage.id, View.GONE)
                    constrainPercentWidth(
                        listView.id,
                        ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_dialog_column_percentage) +
                                ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_tablet_image_column_percentage)
                    )
                }
            }
            applyTo(parentLayout)
        }
        // The visibility is read after applyTo, so it reflects the constraint set just applied,
        // and images are only loaded into views that are shown.
        if (startImage.visibility == View.VISIBLE) {
            Image.loadTo(content.startImage, startImage)
        }
        val endImageContent = content.endImage
        // The end image is optional, so it is loaded only when the content supplies one.
        if (endImage.visibility == View.VISIBLE && endImageContent != null) {
            Image.loadTo(endImageContent, endImage)
        }
    }

    /**
     * Only the third and fourth buttons can be hidden, so at least two options are always shown;
     * the returned sublist is a view over the first selectableAnswers buttons.
     */
    private fun setUpRadioButtonList(selectableAnswers: Int, viewsList: List<RadioButton>): List<RadioButton> {
        fourthCheckBox.visibility = if (selectableAnswers >= 4) View.VISIBLE else View.GONE
        thirdCheckBox.visibility = if (selectableAnswers >= 3) View.VISIBLE else View.GONE
        return viewsList.subList(0, selectableAnswers)
    }

    private fun setViewListeners() {
        radioButtonList.forEach { radioButton ->
            radioButton.setOnClickListener {
                interactiveSlideHelper.invokeUserFirstAction()
                setCheckedRadioButton(radioButton)
            }
        }
    }

    /**
     * Single selection is enforced by hand: every button in use is unchecked unless its id matches
     * the clicked one.
     */
    internal fun setCheckedRadioButton(compoundButton: CompoundButton) {
        radioButtonList.forEach {
            it.isChecked = compoundButton.id == it.id
        }
    }

    /**
     * Speaker images are drawn inside the bubbles only when there are two images and the device is
     * not a tablet, matching the first branch in bindImages.
     */
    private fun hasChatBubbleImage(): Boolean = (content.imagesCount == 2 && !resources.getBoolean(R.bool.consumer_kit_is_tablet))
}
