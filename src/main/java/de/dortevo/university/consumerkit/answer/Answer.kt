package de.dortevo.university.consumerkit.answer

import de.dortevo.university.consumerkit.Configuration
import java.util.Date

/*
    Object to collect correctness of user answer, and time taken to answer

    Possible answers:
        T = NotAnswerable - Slides which are not interactive and answerable e.g. info
        T = Visited - Slides that can only be visited once e.g. feedback clicked
        T = Boolean - Slides that can be answered correctly and incorrectly e.g. quiz
        T = String - Slides that can have a set answer e.g. text box
 */

data class Answer<out T>(
    val slideId: Long,
    val answer: T,
    val answeredAt: Date = Date(),
    val isCorrect: Boolean = false,
    val score: Double? = null,
) {

    /**
     * The factories stamp answeredAt with the time of the call, not the time the slide was shown.
     */
    companion object {
        /**
         * Score stays null and isCorrect false, which sets a non-answerable slide apart from a
         * failed one scored 0.0.
         */
        fun empty(slideId: Long): Answer<NotAnswerable> {
            return Answer(
                slideId = slideId,
                answer = NotAnswerable(),
            )
        }

        /**
         * A visit always counts as correct, with the full score.
         */
        fun visited(slideId: Long): Answer<Visited> {
            return Answer(
                slideId = slideId,
                answer = Visited(),
                answeredAt = Date(),
                isCorrect = true,
                score = Configuration.maxScore
            )
        }

        fun success(slideId: Long): Answer<Boolean> {
            return Answer(
                slideId = slideId,
                answer = true,
                answeredAt = Date(),
                isCorrect = true,
                score = Configuration.maxScore
            )
        }

        /**
         * Scored as noScore (0.0) rather than null, so a failure still counts as an answered
         * result.
         */
        fun fail(slideId: Long): Answer<Boolean> {
            return Answer(
                slideId = slideId,
                answer = false,
                answeredAt = Date(),
                isCorrect = false,
                score = Configuration.noScore
            )
        }
    }

}
