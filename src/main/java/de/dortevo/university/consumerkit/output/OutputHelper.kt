/*
 * Builds the OutputData reported at the end of a slideshow run from the given answers and the
 * slideshow's InputData. The constructor converts every Answer once into a SlideAnswer, attaching
 * the score weight of its slide. The three getters wrap that shared list with the run's start date
 * and a finish date taken at the moment of the call. They differ only in how they treat the
 * answers: default passes them unchanged, presentation marks each one correct with score 1.0, and
 * quiz appends zero-scored entries for slides that got no answer.
 */
package de.dortevo.university.consumerkit.output

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.InputData
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.common.SlideScoreWeight
import java.util.Date

class OutputHelper(answers: List<Answer<*>>, inputData: InputData) {

    private val slideScoreWeights = inputData.slideScoreWeights
    private val slideShowId = inputData.slideshowId
    private val contentUnitId = inputData.contentUnitId
    private val slidesCount = inputData.slideList.size
    private val slidesData = inputData.slideList
    /**
     * Filled only in init, in the order of the answers list, and read by every getter afterwards.
     */
    private val slideAnswers = ArrayList<SlideAnswer>()

    init {
        answers.forEach { answer ->
            val scoreWeight = slideScoreWeights.find { it.slideId == answer.slideId }
            // A missing weight is only logged; the answer is still kept, with maxScore and weight
            // both falling back to 1.0.
            if (scoreWeight == null) {
                ConsumerLog.e("Answers slide score weight not found ($slideShowId, $contentUnitId)", "SCORE_ERROR")
            }
            // An answer without its own score gets 1.0 when correct and 0.0 otherwise. For
            // example, a correct answer with a null score on a slide with no weight entry becomes
            // score 1.0, maxScore 1.0, weight 1.0.
            slideAnswers.add(
                SlideAnswer(
                    slideId = answer.slideId,
                    answeredAt = answer.answeredAt,
                    score = answer.score ?: if (answer.isCorrect) 1.0 else 0.0,
                    maxScore = scoreWeight?.maxScore ?: 1.0,
                    weight = scoreWeight?.weight ?: 1.0,
                    correct = answer.isCorrect
                )
            )
        }
    }

    fun getDefaultOutput(startedAt: Date) =
        OutputData(
            slideshowId = slideShowId,
            contentUnitId = contentUnitId,
            startedAt = startedAt,
            finishedAt = Date(),
            answers = slideAnswers
        )

    // Every answer of a presentation counts as correct with full score
    fun getPresentationOutput(startedAt: Date) =
        OutputData(
            slideshowId = slideShowId,
            contentUnitId = contentUnitId,
            startedAt = startedAt,
            finishedAt = Date(),
            answers = slideAnswers.map { it.copy(correct = true, score = 1.0) }
        )

    /**
     * Every slide of the quiz ends up with an entry, so unanswered slides count against the result
     * instead of being left out.
     */
    fun getQuizOutput(startedAt: Date): OutputData {
        // Only the sizes are compared. With 5 slides and 3 answers, the 3 given answers come
        // first, followed by 2 filled-in entries for the unanswered slides.
        val answers = if (slideAnswers.size == slidesCount) slideAnswers else slideAnswers.plus(getQuizMissingAnswers())

        return OutputData(
            slideshowId = slideShowId,
            contentUnitId = contentUnitId,
            startedAt = startedAt,
            finishedAt = Date(),
            answers = answers
        )
    }

    private fun getQuizMissingAnswers(): Collection<SlideAnswer> {
        // Taken once, so all filled-in entries share the same answeredAt.
        val date = Date()
        // Keeps, in slideList order, the slides whose slideId matches no collected answer.
        return slidesData
            .filter { slide -> slideAnswers.none { it.slideId == slide.slideId } }
            .map { slide ->
                val scoreWeight = slideScoreWeights.find { it.slideId == slide.slideId }
                // Same fallback as in init: the entry is still created with maxScore and weight
                // 1.0.
                if (scoreWeight == null) {
                    ConsumerLog.e("Quiz slide score weight not found ($slideShowId, $contentUnitId)", "SCORE_ERROR")
                }
                SlideAnswer(
                    slideId = slide.slideId,
                    answeredAt = date,
                    score = 0.0,
                    maxScore = scoreWeight?.maxScore ?: 1.0,
                    weight = scoreWeight?.weight ?: 1.0,
                    correct = false
                )
            }
    }
}
