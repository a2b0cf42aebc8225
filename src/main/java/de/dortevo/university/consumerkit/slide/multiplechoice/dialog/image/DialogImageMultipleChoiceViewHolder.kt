/*
 * Shows a dialog slide made of an image, a chat-style list of sentences whose gaps are masked, and
 * a multiple-choice block that offers the answer among the additional terms. bindSlide must run
 * first, because it creates the choice layout and userFriendlyAnswer, which getAnswer and
 * showAnswerResults read. bindContent also creates the list adapter that showAnswerResults reuses.
 * getAnswer compares the selected choice with the answer. showAnswerResults marks the choices,
 * fills the gaps with the answer parts and colours the bubbles by correctness.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialog.image

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.Configuration
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.SelectableAnswerData
import de.dortevo.university.consumerkit.slide.common.dialog.ListItemData
import de.dortevo.university.consumerkit.slide.common.dialog.getChatBubbleBackground
import de.dortevo.university.consumerkit.slide.common.dialog.getChatItemSide
import de.dortevo.university.consumerkit.slide.multiplechoice.QuestionMultipleChoiceLayout
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.validation.StringListValidation
import java.util.Date

class DialogImageMultipleChoiceViewHolder(private val parentLayout: ConstraintLayout, override val content: DialogImageMultipleChoiceContent) :
    BaseViewHolder<DialogImageMultipleChoiceContent, List<String>>, ShowAnswerSlide {
    private val dialogImage: ImageView
    private val listView: RecyclerView
    override val interactiveSlideHelper = InteractiveSlideHelper()
    /**
     * Set in bindSlide from content.answer; reading it before then throws, because it is lateinit.
     */
    private lateinit var userFriendlyAnswer: String
    private lateinit var listAdapter: ListAdapter
    private lateinit var questionMultipleChoiceLayout: QuestionMultipleChoiceLayout

    init {
        ConstraintLayout.inflate(parentLayout.context, R.layout.consumer_kit_dialog_image_multiple_choice, parentLayout)
        dialogImage = parentLayout.findViewById(R.id.dialogImage)
        listView = parentLayout.findViewById(R.id.listView)
    }

    /**
     * Wraps the single expected answer in a list and compares it with the layout's current
     * selection through StringListValidation, stamping the result with the current time.
     */
    override fun getAnswer(): Answer<List<String>> {
        val answer = listOf(userFriendlyAnswer)
        val selectedTerms = questionMultipleChoiceLayout.selectedChoice
        val isCorrect = StringListValidation(answer, selectedTerms).isAnswerValid()
        return Answer(content.slideId, selectedTerms, Date(), isCorrect)
    }

    override fun showAnswerResults() {
        questionMultipleChoiceLayout.showAnswerResult()
        // Answer parts map to gaps by position: with answer "red | blue", "$1" becomes "red" and
        // "$2" becomes "blue" after trimming.
        val answer = content.answer.split("|")
        val isAnswerCorrect = getAnswer().isCorrect
        val chatItemList = content.dialogSentences.mapIndexed { index, text ->
            // Fill the "$1", "$2", ... placeholders with the expected answer parts
            var simpleReplaceText = text
            for (position in 1..answer.size) {
                simpleReplaceText = simpleReplaceText.replace("\$$position", answer[position - 1].trim())
            }
            // A sentence counts as holding a gap when replacement changed it, and that flag
            // together with the answer's correctness picks the bubble background.
            val chatBubbleBackground = getChatBubbleBackground(simpleReplaceText != text, true, isAnswerCorrect)
            ListItemData(
                simpleReplaceText.capitalize(Configuration.locale),
                getChatItemSide(index, content.chatStartSide),
                null,
                null,
                chatBubbleBackground,
            )
        }
        listAdapter.updateList(chatItemList)
        // Scrolls to the last bubble so the end of the filled dialog comes into view.
        listView.smoothScrollToPosition(listAdapter.itemCount - 1)
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun isContentValidationBroken(): Boolean {
        return DialogImageMultipleChoiceContentValidator(content).isValidationBroken()
    }

    /**
     * Order matters here: the choice layout and userFriendlyAnswer must exist before bindContent,
     * which reads both.
     */
    override fun bindSlide() {
        questionMultipleChoiceLayout = QuestionMultipleChoiceLayout(
            parentLayout = parentLayout,
            interactiveSlideHelper = interactiveSlideHelper,
        )
        // Additional terms get the same conversion in bindContent, so the shown choices and the
        // compared answer share one format.
        userFriendlyAnswer = Text.replaceColumnWithComma(content.answer)
        questionMultipleChoiceLayout.setStartId(R.id.verticalGuideline)
        questionMultipleChoiceLayout.setTopId(R.id.horizontalGuideline)
        content.bindContent()
    }

    private fun DialogImageMultipleChoiceContent.bindContent() {
        // Inside this extension the plain name dialogImage means the content's image, so the view
        // is reached through the outer this.
        Image.loadTo(dialogImage, this@DialogImageMultipleChoiceViewHolder.dialogImage)
        val answer = additionalTerms.map { Text.replaceColumnWithComma(it) }
        // The correct answer is added once beside the additional terms and the list is shuffled,
        // so with two additional terms there are three choices in random order.
        val answerList = (answer.map { SelectableAnswerData(-1L, false, it) } +
            SelectableAnswerData(-1L, true, userFriendlyAnswer)).shuffled()
        questionMultipleChoiceLayout.bindData(alternatives = answerList)
        // The gap count comes from the answer parts: "a|b" gives 2, so "$1" and "$2" are masked
        // while a "$3" would stay.
        val blanksCount = content.answer.split("|").size
        val chatItemList = dialogSentences.mapIndexed { index, text ->
            // Hide the "$1", "$2", ... placeholders behind dots until the answer is shown
            var simpleReplaceText = text
            for (position in 1..blanksCount) {
                simpleReplaceText = Text.threeDotsWithSpaceBeforeDot(simpleReplaceText.replace("\$$position", "..."))
            }
            // Before the answer is shown, the background depends only on whether a gap was masked.
            ListItemData(
                simpleReplaceText.capitalize(Configuration.locale),
                getChatItemSide(index, content.chatStartSide),
                null,
                null,
                getChatBubbleBackground(simpleReplaceText != text),
            )
        }
        // A vertical divider drawn with the dialog drawable separates the sentences; the drawable
        // lookup is asserted non-null.
        val dividerItemDecoration = DividerItemDecoration(listView.context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(listView.context, R.drawable.consumer_kit_item_decoration_dialog)!!
        dividerItemDecoration.setDrawable(drawable)
        listView.addItemDecoration(dividerItemDecoration)
        // showAnswerResults later updates this adapter, so it must be created here before any
        // answer is shown.
        listAdapter = ListAdapter()
        listView.adapter = listAdapter
        listAdapter.updateList(chatItemList)
    }
}
