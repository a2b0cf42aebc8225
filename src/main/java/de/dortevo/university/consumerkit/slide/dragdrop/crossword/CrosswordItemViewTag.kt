/*
 * Identifies a crossword cell by its grid position and its kind of content.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.crossword

data class CrosswordItemViewTag(
    val x: Int,
    val y: Int,
    val hasDescription: Boolean,
    val isFixedLetter: Boolean
)
