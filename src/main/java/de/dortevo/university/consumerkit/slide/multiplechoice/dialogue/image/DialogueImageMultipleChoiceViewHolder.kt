/*
 * Shows a multiple-choice slide with an image, up to four radio buttons and a chat-style dialogue
 * whose sentences contain numbered placeholders such as "$1". bindSlide must run before getAnswer
 * or showAnswerResults, because it sets userFriendlyAnswer, cuts viewList down to the buttons in
 * use and creates listAdapter, all of which those methods read. Before checking, every placeholder
 * is shown as "...". showAnswerResults marks each button, adds a click blocker over the answers
 * and rebuilds the dialogue with the pipe-separated answer parts filled in. getAnswer collects the
 * texts of the checked buttons and validates them against the single correct option string.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.image

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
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

class DialogueImageMultipleChoiceViewHolder(
    parentLayout: ConstraintLayout,
    private val slideErrorListener: ErrorListener,
    private val content: DialogueImageMultipleChoiceContent
) : BaseViewHolder<DialogueImageMultipleChoiceContent, List<String>>,
    ShowAnswerSlide {

    /**
     * Starts with all four buttons and is replaced in bindSlide by its first n entries, so every
     * later loop sees only the buttons in use.
     */
    private var viewList: List<RadioButton>
    private lateinit var listAdapter: ListAdapter
    /**
     * Correct answer with "|" turned into ",". The additional terms get the same change, so button
     * texts can be compared with this string directly.
     */
    private lateinit var userFriendlyAnswer: String

    private val dialogueImage: ImageView
    private val answersLayout: ConstraintLayout
    private val scrollView: ScrollView
    private val listView: RecyclerView
    private val firstCheckBox: RadioButton
    private val secondCheckBox: RadioButton
    private val thirdCheckBox: RadioButton
    private val fourthCheckBox: RadioButton

    override val interactiveSlideHelper = InteractiveSlideHelper()

    init {
        View.inflate(
            parentLayout.context,
            R.layout.consumer_kit_dialogue_image_multiple_choice,
            parentLayout
        )

        dialogueImage = parentLayout.findViewById(R.id.dialogueImage)
        answersLayout = parentLayout.findViewById(R.id.answersLayout)
        scrollView = parentLayout.findViewById(R.id.scrollView)
        listView = parentLayout.findViewById(R.id.listView)

        firstCheckBox = parentLayout.findViewById(R.id.firstCheckBox)
        secondCheckBox = parentLayout.findViewById(R.id.secondCheckBox)
        thirdCheckBox = parentLayout.findViewById(R.id.thirdCheckBox)
        fourthCheckBox = parentLayout.findViewById(R.id.fourthCheckBox)

        viewList = listOf(firstCheckBox, secondCheckBox, thirdCheckBox, fourthCheckBox)
    }

    override fun getAnswer(): Answer<List<String>> {
        // The expected list has one entry: the correct option text exactly as it appears on its
        // button.
        val internalCorrectAnswers = listOf(userFriendlyAnswer)
        // After a click, setCheckedRadioButton leaves at most one button checked, so this list
        // normally has zero or one entry. It is empty when nothing was chosen.
        val userAnswers = viewList.filter { it.isChecked }.map { it.text.toString() }
        return Answer(
            content.slideId,
            userAnswers,
            Date(),
            StringListValidation(internalCorrectAnswers, userAnswers).isAnswerValid()
        )
    }

    override fun showAnswerResults() {
        var correctAnswerView: View? = null
        viewList.forEach { button ->
            val text = button.text.toString()
            val isChecked = button.isChecked
            val isCorrect = text == userFriendlyAnswer
            interactiveSlideHelper.addResultImageToStartCenterCompoundButtonText(
                button,
                isCorrect,
                isChecked
            )
            // Remembers the correct button when the user did not pick it, so the helper can point
            // to it inside the scroll view.
            if (isCorrect && !isChecked) {
                correctAnswerView = button
            }
        }
        interactiveSlideHelper.showCanScrollAnswer(correctAnswerView, scrollView)

        interactiveSlideHelper.addClickBlockerView(answersLayout)

        // The raw answer is split again here because the placeholders need the separate parts. For
        // example, "red | blue" yields "$1" → "red" and "$2" → "blue" after trimming.
        val answerList = content.answer.split("|")
        val answerCheck = getAnswer().isCorrect()

        val dialogListItems =
            content.dialogueSentences.map {
                var newValue = it
                for (index in 1..answerList.size) {
                    newValue = newValue.replace("\$$index", answerList[index - 1].trim())
                }
                val chatBubbleBackground =
                    getChatBubbleBackground(newValue != it, answerCheckFinished = true, answerCheck)
                DialogueBubbleData(
                    newValue.capitalize(Configuration.locale),
                    false,
                    chatBubbleBackground
                )
            }

        listAdapter.updateList(dialogListItems)
        listView.smoothScrollToPosition(listAdapter.listSize() - 1)
    }

    override fun setUserActionListener(listener: () -> Unit) {
        interactiveSlideHelper.setUserFirstActionListener(listener)
    }

    /**
     * Left empty: this slide reports nothing through the answer-checked listener.
     */
    override fun setOnAnswerCheckedListener(listener: OnAnswerCheckedListener) {
    }

    override fun isContentValidationBroken(): Boolean {
        return DialogueImageMultipleChoiceContentValidator(content).isValidationBroken()
    }

    override fun bindSlide() {
        // Example: an answer of "a|b" becomes the single option text "a,b".
        userFriendlyAnswer = content.answer.replace("|", ",")
        // One button per additional term plus one for the correct answer. For example, two terms
        // give three buttons and hide the fourth.
        viewList = setUpViewsList(content.additionalTerms.size + 1, viewList)
        // Runs after viewList is trimmed, so hidden buttons get no click listener.
        setViewListeners()
        bindContent(content)
    }

    /**
     * Get the [content] and use it to fill all the views
     */
    private fun bindContent(content: DialogueImageMultipleChoiceContent) {
        // Image
        Image.loadTo(content.dialogueImage, dialogueImage)

        // Terms Buttons
        val answerOptions =
            content.additionalTerms.map { it.replace("|", ",") } + userFriendlyAnswer

        // Shuffling moves the correct option to a random button. The sizes match (terms + 1), so
        // every index is valid.
        answerOptions.shuffled().forEachIndexed { index, text -> viewList[index].text = text }

        // Conversation
        val countOfDummies = content.answer.split("|").size
        val dialogListItems =
            content.dialogueSentences.map {
                var newValue = it
                for (index in 1..countOfDummies) {
                    newValue = newValue.replace("\$$index", "...")
                }
                DialogueBubbleData(
                    newValue.capitalize(Configuration.locale),
                    false,
                    getChatBubbleBackground(newValue != it)
                )
            }

        val dividerItemDecoration =
            DividerItemDecoration(listView.context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(
            listView.context,
            R.drawable.consumer_kit_item_decoration_dialog
        )!!
        dividerItemDecoration.setDrawable(drawable)
        listView.addItemDecoration(dividerItemDecoration)
        // The lateinit adapter is created only here, so calling showAnswerResults before bindSlide
        // fails when it reads listAdapter.
        listAdapter = ListAdapter()
        listView.adapter = listAdapter
        listAdapter.updateList(dialogListItems)
    }

    /**
     * Set up the amount of choices the user has depending on the number of additional answers
     */
    private fun setUpViewsList(numberOfAnswers: Int, viewsList: List<RadioButton>) =
        viewsList.also {
            // Only the third and fourth buttons can be hidden, so the first two always show. A
            // numberOfAnswers above 4 makes subList throw.
            fourthCheckBox.visibility = if (numberOfAnswers >= 4) View.VISIBLE else View.GONE
            thirdCheckBox.visibility = if (numberOfAnswers >= 3) View.VISIBLE else View.GONE
        }.subList(0, numberOfAnswers)

    /**
     * Set up the click listener of the radio buttons
     */
    private fun setViewListeners() {
        viewList.forEach { compoundButton ->
            compoundButton.setOnClickListener {
                interactiveSlideHelper.invokeUserFirstAction()
                setCheckedRadioButton(compoundButton)
            }
        }
    }

    /**
     * Checks only the clicked button, matched by view id, and unchecks every other button in
     * viewList. This gives single selection across the separate buttons.
     */
    internal fun setCheckedRadioButton(compoundButton: CompoundButton) {
        viewList.forEach { it.isChecked = compoundButton.id == it.id }
    }
}
