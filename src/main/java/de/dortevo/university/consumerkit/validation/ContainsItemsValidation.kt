package de.dortevo.university.consumerkit.validation

/**
 * Valid when the answer holds the same items as the example, in any order.
 */
class ContainsItemsValidation<T>(private val exampleList: List<T>, private val answerList: List<T>) : AnswerValidation {
    override fun isAnswerValid(): Boolean {
        // Compared as multisets, so [a, b] against [a, a] is wrong even though every item occurs.
        return exampleList.size == answerList.size &&
            exampleList.groupingBy { it }.eachCount() == answerList.groupingBy { it }.eachCount()
    }
}
