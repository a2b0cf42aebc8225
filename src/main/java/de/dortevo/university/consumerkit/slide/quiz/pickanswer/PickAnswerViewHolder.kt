/*
 * Builds the view for a Pick Answer slide and turns the learner's picks into an Answer. The init
 * block inflates the layout into parentLayout so the property initializers can find the image and
 * guideline. bindSlide then creates and fills the multiple choice layout, and getAnswer reads its
 * selection, so bindSlide must run first.
 */
package de.dortevo.university.consumerkit.slide.quiz.pickanswer

import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.res.ResourcesCompat

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.QuizAnswer
import de.dortevo.university.consumerkit.consumer.OnNextListener
import de.dortevo.university.consumerkit.slide.NextSlide
import de.dortevo.university.consumerkit.slide.multiplechoice.QuestionMultipleChoiceLayout
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.validation.ContainsItemsValidation

import java.util.Date

/**
 * The visual representation of a slide of type PickAnswer
 */
class PickAnswerViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: PickAnswerContent
) :
    BaseViewHolder<PickAnswerContent, QuizAnswer>, NextSlide {

    private val context = parentLayout.context
    private var onNextListener: OnNextListener? = null

    /**
     * Created in bindSlide, so calling getAnswer earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var questionMultipleChoiceLayout: QuestionMultipleChoiceLayout

    /**
     * Kotlin runs initializers in declaration order, so this inflate happens before the
     * findViewById lookups below.
     */
    init {
        View.inflate(context, R.layout.consumer_kit_pick_answer, parentLayout)
    }

    private val contentImage: ImageView = parentLayout.findViewById(R.id.contentImage)
    private val verticalGuideline: Guideline = parentLayout.findViewById(R.id.verticalGuideline)

    override fun getAnswer(): Answer<QuizAnswer> {
        // Ids of the alternatives flagged isSelected in the content, compared against the
        // learner's picks.
        val selectedIds = content.alternatives.filter { it.isSelected }.map { it.id }
        // Each picked text maps to the id of the first alternative with that text, so unmatched
        // texts are dropped and duplicate texts resolve to one id.
        val selectedChoiceIds = questionMultipleChoiceLayout.selectedChoice
            .filter { texts -> content.alternatives.any {it.text == texts } }
            .map {texts ->  content.alternatives.first { it.text == texts}.id }
        val answerValidation = ContainsItemsValidation(selectedIds, selectedChoiceIds)

        return Answer(
            slideId = content.slideId,
            answer = QuizAnswer(answerValidation.isAnswerValid()),
            answeredAt = Date(),
            isCorrect = answerValidation.isAnswerValid(),
            score = answerValidation.answerScore()
        )
    }

    override fun isContentValidationBroken(): Boolean {
        return PickAnswerContentValidation(content).isValidationBroken()
    }

    override fun bindSlide() {
        questionMultipleChoiceLayout = QuestionMultipleChoiceLayout(parentLayout)
        questionMultipleChoiceLayout.setStartId(R.id.verticalGuideline)

        // Any layout value other than "WIDE" picks the narrow percent.
        val floatWidth = if (content.properties.layout == "WIDE") {
            ResourcesCompat.getFloat(context.resources, R.dimen.consumer_kit_width_percent_wide)
        } else {
            ResourcesCompat.getFloat(context.resources, R.dimen.consumer_kit_width_percent_narrow)
        }

        // guidePercent positions the guideline as a fraction of the parent's width, and the choice
        // layout starts at that guideline.
        val layoutParams = verticalGuideline.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.guidePercent = floatWidth
        verticalGuideline.layoutParams = layoutParams

        Image.loadTo(content.image, contentImage)
        // shuffled returns a new list and leaves content.alternatives unchanged; getAnswer matches
        // by text, so display order doesn't affect scoring.
        val shuffledAlternatives = content.alternatives.shuffled()

        questionMultipleChoiceLayout.bindData(content.sentence, shuffledAlternatives)
        // Passes the listener held at this moment, so setNextListener must be called before
        // bindSlide.
        questionMultipleChoiceLayout.setOnNextListener(onNextListener)
    }

    override fun setNextListener(listener: OnNextListener) {
        onNextListener = listener
    }

}
