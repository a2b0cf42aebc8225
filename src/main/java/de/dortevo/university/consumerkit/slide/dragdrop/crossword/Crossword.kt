package de.dortevo.university.consumerkit.slide.dragdrop.crossword

/**
 * elements holds the grid by row, null for a cell without letter; fixedCharacters holds the [x, y]
 * of the letters shown from the start.
 */
data class Crossword(
    val elements: List<List<String?>>,
    val fixedCharacters: List<List<Int>>,
    val leadingLetters: List<LeadingLetter>,
)
