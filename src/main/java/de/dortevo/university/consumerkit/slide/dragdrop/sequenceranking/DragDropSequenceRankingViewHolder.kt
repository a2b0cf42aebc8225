/*
 * Builds the view for a sentence-ordering slide. The init block inflates the layout into
 * parentLayout and finds the title view. bindSlide splits the sentences into fixed and shuffled
 * lists and hands both to a RankingView or a SequenceView, chosen by layoutType. Getting the
 * answer, showing results and destroying the slide are all passed to that view, so bindSlide must
 * run before getAnswer or showAnswerResults.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.sequenceranking

import android.content.Context
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

import java.util.Date

class DragDropSequenceRankingViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: DragDropSequenceRankingContent
) : BaseViewHolder<DragDropSequenceRankingContent, Boolean>,
    ShowAnswerSlide {
    private val context: Context = parentLayout.context

    /**
     * Assigned only in bindSlide; calling getAnswer or showAnswerResults first throws
     * UninitializedPropertyAccessException, which is why onDestroy checks isInitialized.
     */
    private lateinit var sequenceRanking: SequenceRanking

    private val titleTextView: TextView

    override fun getSlideLifecycleListener(): SlideLifecycleListener {
        return object : SlideLifecycleListener {
            override fun onDestroy() {
                if (::sequenceRanking.isInitialized)
                    sequenceRanking.onDestroy()
            }
        }
    }

    init {
        // Attaches the inflated layout to parentLayout, so the findViewById below can find the
        // title inside it.
        ConstraintLayout.inflate(context, R.layout.consumer_kit_drag_drop_sequence_ranking, parentLayout)
        titleTextView = parentLayout.findViewById(R.id.titleTextView)
    }

    override val interactiveSlideHelper = InteractiveSlideHelper()

    override fun getAnswer(): Answer<Boolean> {
        // The Boolean from the view is passed to Answer twice, in the second and fourth arguments.
        val answer =sequenceRanking.getAnswer(content)
        return Answer(content.slideId, answer, Date(), answer)
    }

    override fun isContentValidationBroken(): Boolean {
        return DragDropSequenceRankingContentValidator(content).isValidationBroken()
    }

    override fun showAnswerResults() {
        sequenceRanking.showAnswerResult(content)
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun bindSlide() {
        titleTextView.text = content.title
        val leftSideList: MutableList<Pair<String, Int>> = mutableListOf()
        val rightSideList: MutableList<Pair<String, Int>> = mutableListOf()
        // Sentences at fixed indexes keep their place; only the others get shuffled
        for (i in content.sentences.indices) {
            if (content.fixedIndexes.contains(i)) {
                rightSideList.add(Pair(content.sentences[i], i))
            } else {
                leftSideList.add(Pair(content.sentences[i], i))
            }
        }
        leftSideList.shuffle()

        // A new view is created on every call to bindSlide, and the new view replaces the one held
        // before.
        sequenceRanking = if (content.layoutType == DragDropSequenceRankingContent.RANKING)
            RankingView(interactiveSlideHelper, parentLayout)
        else
            SequenceView(interactiveSlideHelper, parentLayout)

        sequenceRanking.bind(leftSideList, rightSideList)
    }


}
