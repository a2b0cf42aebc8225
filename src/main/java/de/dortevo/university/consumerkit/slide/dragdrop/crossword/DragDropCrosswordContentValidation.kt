package de.dortevo.university.consumerkit.slide.dragdrop.crossword

import de.dortevo.university.consumerkit.validation.ContentValidation

class DragDropCrosswordContentValidation(private val content: DragDropCrosswordContent) :
    ContentValidation {
    /**
     * True means the content is broken. Rows must number 1 to 9 and fixed cells 0 to 80.
     */
    override fun isValidationBroken() = with(content) {
        val crossword = crossword
        (crossword.elements.size !in 1..MAX_CHARACTERS) || // min & max rows
            (crossword.fixedCharacters.size !in 0 until MAX_CHARACTERS_SQ) || // min & max chars
            (!crossword.fixedCharacters.all { character -> // fixed chars x & y should point to an existing element
                character.size == 2 &&
                    this.crossword.elements.getOrNull(character[1])?.getOrNull(character[0]) != null
            }) || crossword.leadingLetters.any { leadingLetter -> // each word has max 9 chars
            leadingLetter.word.length > MAX_CHARACTERS
        } || (crossword.leadingLetters.size != MAX_WORDS) // exact max words
    }

    companion object {
        const val MAX_WORDS = 3
        const val MAX_CHARACTERS = 9
        const val MAX_CHARACTERS_SQ = MAX_CHARACTERS * MAX_CHARACTERS
    }
}
