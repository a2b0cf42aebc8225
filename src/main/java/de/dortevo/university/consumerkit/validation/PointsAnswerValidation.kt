package de.dortevo.university.consumerkit.validation

/**
 * For games that count points: any point makes the answer valid, and the points are the score.
 */
class PointsAnswerValidation(private val points: Int) : AnswerValidation {
    override fun isAnswerValid(): Boolean {
        return points > 0
    }

    override fun answerScore(): Double {
        return points.toDouble()
    }
}
