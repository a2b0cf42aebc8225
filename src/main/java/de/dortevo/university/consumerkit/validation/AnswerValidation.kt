package de.dortevo.university.consumerkit.validation

/**
 * Interface used to validate data after evaluation and user answer inside a slide.
 */
interface AnswerValidation {

    /**
     * Implement this method, should return true if answer FOR YOUR slide from an user is valid.
     */
    fun isAnswerValid(): Boolean

    /**
     * Scores of answer, default 1 for success and 0 for failed.
     */
    fun answerScore(): Double {
        // Overrides may score differently; PasswordGameAnswerValidation gives 15.0 for a wrong
        // answer, so a nonzero score does not mean success.
        return if (isAnswerValid()) {
            (1.0)
        } else {
            (0.0)
        }
    }
}
