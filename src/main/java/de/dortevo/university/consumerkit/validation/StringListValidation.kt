package de.dortevo.university.consumerkit.validation

/**
 * Valid when the answers equal the expected strings, in the same order.
 */
class StringListValidation(private val expected: List<String>, private val answers: List<String>) : AnswerValidation {
    override fun isAnswerValid(): Boolean {
        return expected == answers
    }
}
