package de.dortevo.university.consumerkit.validation

/**
 * For slides that decide correctness themselves.
 */
class BooleanAnswerValidation(private val isValid: Boolean) : AnswerValidation {
    override fun isAnswerValid(): Boolean {
        return isValid
    }
}
