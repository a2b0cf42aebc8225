package de.dortevo.university.consumerkit.slide.dragdrop.crossword

import de.dortevo.university.consumerkit.slide.common.Coordinate

/**
 * The cells of the words answered right, and those words.
 */
data class CrosswordAnswerResult(
    val correctLettersList: List<Coordinate>,
    val correctWords: List<LeadingLetter>,
)
