/*
 * Shows a dialog-style multiple-choice slide: the landscape layout is inflated into the parent,
 * and a ConstraintSet decides which image columns show and how wide the chat list is. The chat
 * list shows each sentence with its gaps masked as "...", while the choice layout offers the
 * correct answer shuffled among the additional terms. bindSlide must run before getAnswer or
 * showAnswerResults, because it creates the lateinit choice layout, adapter and answer text that
 * both rely on. showAnswerResults fills the gaps with the answer parts split on "|", tints the
 * bubbles by correctness and scrolls to the last sentence.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialog.simple

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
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
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.SelectableAnswerData
import de.dortevo.university.consumerkit.slide.common.dialog.ListItemData
import de.dortevo.university.consumerkit.slide.common.dialog.getChatBubbleBackground
import de.dortevo.university.consumerkit.slide.common.dialog.getChatItemImage
import de.dortevo.university.consumerkit.slide.common.dialog.getChatItemSide
import de.dortevo.university.consumerkit.slide.multiplechoice.QuestionMultipleChoiceLayout
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.validation.StringListValidation
import java.util.Date

class DialogMultipleChoiceViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: DialogMultipleChoiceContent
) : BaseViewHolder<DialogMultipleChoiceContent, List<String>>, ShowAnswerSlide {
    /**
     * Shared with QuestionMultipleChoiceLayout; setSlideActionsListener hands it the check-answer
     * listener.
     */
    override val interactiveSlideHelper = InteractiveSlideHelper()
    private val resources = parentLayout.context.resources

    /**
     * Property initializers run in declaration order, so this block must stay above the
     * findViewById fields, or their non-null lookups would find nothing and throw.
     */
    init {
        View.inflate(
            parentLayout.context,
            R.layout.consumer_kit_dialog_multiple_choice_landscape,
            parentLayout
        )
    }

    // Views are looked up only after the layout has been inflated into the parent
    private val startImage: ImageView = parentLayout.findViewById(R.id.startImage)
    private val endImage: ImageView = parentLayout.findViewById(R.id.endImage)
    private val listView: RecyclerView = parentLayout.findViewById(R.id.listView)

    /**
     * This field and the two below are assigned only in bindSlide or bindContent; reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var questionMultipleChoiceLayout: QuestionMultipleChoiceLayout

    private lateinit var listAdapter: ListAdapter

    private lateinit var userFriendlyAnswer: String


    /**
     * The local content shadows the property, hence this.content.slideId below; every call stamps
     * a new Date.
     */
    override fun getAnswer(): Answer<List<String>> {
        val selectedChoice = questionMultipleChoiceLayout.selectedChoice
        // The only accepted value is the comma form of the answer built in bindSlide.
        val content = StringListValidation(
            listOf(userFriendlyAnswer),
            selectedChoice
        )

        return Answer(
            slideId = this.content.slideId,
            answer = selectedChoice,
            answeredAt = Date(),
            isCorrect = content.isAnswerValid()
        )
    }

    override fun showAnswerResults() {
        questionMultipleChoiceLayout.showAnswerResult()

        // For an answer "red|blue", $1 becomes "red" and $2 becomes "blue".
        val gapsContent = content.answer.split("|")

        // A fresh Answer is built only to read isCorrect; the one result tints every bubble that
        // held a gap.
        val isCorrect = getAnswer().isCorrect

        val dialogSentences = content.dialogSentences.mapIndexed { index, sentence ->
            val chatText = gapsContent.withIndex().fold(sentence) { acc, gap ->
                acc.replace("$${gap.index + 1}", gap.value.trim())
            }
            val chatBackground =
                getChatBubbleBackground(
                    hasBubbleAnswer = chatText != sentence,
                    hasUserAnswered = true,
                    isCorrectAnswer = isCorrect
                )
            ListItemData(
                text = chatText.capitalize(Configuration.locale),
                side = getChatItemSide(index, content.chatStartSide),
                image = getChatItemImage(
                    hasChatBubbleImage(),
                    getChatItemSide(index, content.chatStartSide),
                    content.startImage,
                    content.endImage
                ),
                null,
                bubbleTint = chatBackground
            )
        }

        listAdapter.updateList(dialogSentences)
        // Scrolls to the last sentence so the filled dialog ends in view.
        listView.smoothScrollToPosition(listAdapter.itemCount - 1)
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun isContentValidationBroken(): Boolean {
        return DialogMultipleChoiceContentValidator(content).isValidationBroken()
    }

    /**
     * The choice layout must exist before bindContent calls bindData on it.
     */
    override fun bindSlide() {
        questionMultipleChoiceLayout =
            QuestionMultipleChoiceLayout(parentLayout, interactiveSlideHelper)
        // The start anchor follows the same cases as bindImages: with two images the choices start
        // after endImage, otherwise after the list.
        if (hasChatBubbleImage()) questionMultipleChoiceLayout.setStartId(listView.id)
        else if (content.imagesCount == 2) questionMultipleChoiceLayout.setStartId(endImage.id)
        else questionMultipleChoiceLayout.setStartId(listView.id)
        // The same converted text is shown as the correct choice and checked in getAnswer, so both
        // must stay in step.
        userFriendlyAnswer = Text.replaceColumnWithComma(content.answer)
        bindContent(content)
    }

    private fun bindContent(content: DialogMultipleChoiceContent) {
        bindImages(content)

        // All choices get id -1; the correct one is the only entry created with isSelected set to
        // true.
        val correctChoice = SelectableAnswerData(
            id = -1,
            isSelected = true,
            text = userFriendlyAnswer
        )

        val wrongChoices = content.additionalTerms
            .map { additionalTerm -> Text.replaceColumnWithComma(additionalTerm) }
            .map { replacedColumn ->
                SelectableAnswerData(
                    id = -1,
                    isSelected = false,
                    text = replacedColumn
                )
            }

        // shuffled gives a new random order on each bind.
        val choices = wrongChoices.plus(correctChoice).shuffled()

        questionMultipleChoiceLayout.bindData(
            alternatives = choices
        )

        val gapsContent = content.answer.split("|")

        val dialogSentences = content.dialogSentences.mapIndexed { index, sentence ->
            var transformedQuestion = sentence
            // Placeholders run from $1 to $n, where n is the number of "|"-separated answer parts;
            // "a|b" masks $1 and $2.
            gapsContent.indices.forEach { i ->
                transformedQuestion =
                    transformedQuestion.replace("$${i + 1}", "...")
                // The dot spacing is reapplied after each replacement, so every inserted "..."
                // passes through it.
                transformedQuestion =
                    Text.threeDotsWithSpaceBeforeDot(transformedQuestion)
            }
            ListItemData(
                text = transformedQuestion.capitalize(Configuration.locale),
                side = getChatItemSide(index, content.chatStartSide),
                image = getChatItemImage(
                    hasChatBubbleImage(),
                    getChatItemSide(index, content.chatStartSide),
                    content.startImage,
                    content.endImage
                ),
                null,
                bubbleTint = getChatBubbleBackground(transformedQuestion != sentence)
            )
        }

        val dividerItemDecoration =
            DividerItemDecoration(listView.context, DividerItemDecoration.VERTICAL)
        val drawable =
            ContextCompat.getDrawable(
                listView.context,
                R.drawable.consumer_kit_item_decoration_dialog
            )
        // The !! throws if the divider drawable cannot be loaded.
        dividerItemDecoration.setDrawable(drawable!!)
        listView.addItemDecoration(dividerItemDecoration)

        // showAnswerResults later pushes the filled sentences into this same adapter.
        listAdapter = ListAdapter()
        listView.adapter = listAdapter
        listAdapter.updateList(dialogSentences)
    }

    @Suppress("Deprecation")
    private fun bindImages(content: DialogMultipleChoiceContent) {
        // The current constraints are cloned, edited and applied back, so anything not changed
        // here keeps its layout.
        val constraintLayout = ConstraintSet()
        constraintLayout.clone(parentLayout)
        if (hasChatBubbleImage()) {
            constraintLayout.setVisibility(startImage.id, View.GONE)
            constraintLayout.setVisibility(endImage.id, View.GONE)
            // With no image columns, the list takes its own share plus both image shares.
            constraintLayout.constrainPercentWidth(
                listView.id, ResourcesCompat.getFloat(
                    resources,
                    R.dimen.consumer_kit_tablet_dialog_column_percentage
                ) + (2 * ResourcesCompat.getFloat(
                    resources,
                    R.dimen.consumer_kit_tablet_image_column_percentage
                ))
            )
        } else if (content.imagesCount == 2) {
            constraintLayout.setVisibility(startImage.id, View.VISIBLE)
            constraintLayout.setVisibility(endImage.id, View.VISIBLE)
            // With both images shown, the list keeps only its own column share.
            constraintLayout.constrainPercentWidth(
                listView.id,
                ResourcesCompat.getFloat(
                    resources,
                    R.dimen.consumer_kit_tablet_dialog_column_percentage
                )
            )
        } else {
            constraintLayout.setVisibility(startImage.id, View.VISIBLE)
            constraintLayout.setVisibility(endImage.id, View.GONE)
            // With one image, the list absorbs the width of the hidden end column.
            constraintLayout.constrainPercentWidth(
                listView.id,
                ResourcesCompat.getFloat(
                    resources,
                    R.dimen.consumer_kit_tablet_dialog_column_percentage
                ) + ResourcesCompat.getFloat(
                    resources,
                    R.dimen.consumer_kit_tablet_image_column_percentage
                )
            )
        }
        // The view visibilities checked below reflect this set only after applyTo.
        constraintLayout.applyTo(parentLayout)
        if (startImage.visibility == View.VISIBLE) Image.loadTo(
            content.startImage,
            startImage
        )
        // Only the end image is checked for null before loading.
        if (endImage.visibility == View.VISIBLE && content.endImage != null)
            Image.loadTo(
                content.endImage,
                endImage
            )
    }

    /**
     * Fixed at false; it picks the layout case in bindSlide and bindImages and the image flag
     * passed to getChatItemImage.
     */
    private fun hasChatBubbleImage() = false
}
