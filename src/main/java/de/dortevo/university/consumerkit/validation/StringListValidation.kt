package de.dortevo.university.consumerkit.validation

/**
 * Valid when the answers equal the expected strings, in the same order.
 */
class StringListValidation(private val correctList: List<String>, private val inputList: List<String>) : AnswerValidation {
    override fun isAnswerValid(): Boolean {
        return correctList == inputList
    }
}
