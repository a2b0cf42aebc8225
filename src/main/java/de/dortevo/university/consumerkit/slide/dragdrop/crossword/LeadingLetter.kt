/*
 * Describes one crossword word by its text and its starting cell; direction starts empty until
 * CrosswordCalculations sets it.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.crossword

data class LeadingLetter(
    val word: String,
    val xPosition: Int,
    val yPosition: Int,
    // vertical or horizontal
    var direction: String = ""
) {
    /**
     * These arrows are also appended after the clue numbers in cell descriptions.
     */
    companion object {
        const val HORIZONTAL_DIRECTION = "→" // "right"
        const val VERTICAL_DIRECTION = "↓" // "down"
    }
}
