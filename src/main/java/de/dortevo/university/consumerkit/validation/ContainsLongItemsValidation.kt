/*
 * Matches two Long lists with the same items and counts in any order, so [2,1,1] matches [1,1,2]
 * but not [1,2].
 */
package de.dortevo.university.consumerkit.validation

class ContainsLongItemsValidation(private val rightAnswer: List<Long>, private val givenAnswer: List<Long>) : AnswerValidation {
    override fun isAnswerValid(): Boolean {
        return rightAnswer.sorted() == givenAnswer.sorted()
    }
}
