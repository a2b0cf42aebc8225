/*
 * Validates a password game answer by exact, case-sensitive string comparison and scores it 20 on
 * a match, 15 otherwise.
 */
package de.dortevo.university.consumerkit.validation

class PasswordGameAnswerValidation(
    private val rightAnswer: String,
    private val givenAnswer: String) : AnswerValidation {

    override fun isAnswerValid(): Boolean {
        return rightAnswer == givenAnswer
    }

    override fun answerScore(): Double {
        return if (isAnswerValid()) {
            20.0
        } else {
            15.0
        }
    }

}
