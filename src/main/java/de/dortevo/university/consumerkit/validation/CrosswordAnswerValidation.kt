package de.dortevo.university.consumerkit.validation

/**
 * Valid when every letter cell of the crossword holds its letter; empty cells (null) are skipped.
 */
class CrosswordAnswerValidation(
    private val correctData: List<List<String?>>,
    private val answerData: List<List<String?>>
) : AnswerValidation {
    override fun isAnswerValid(): Boolean {
        return correctData.withIndex().all { (y, row) ->
            row.withIndex().all { (x, letter) ->
                letter == null || letter.equals(answerData.getOrNull(y)?.getOrNull(x), ignoreCase = true)
            }
        }
    }
}
