/*
 * Carries a list of integer positions, named fixed indexes, as a single value.
 */
package de.dortevo.university.consumerkit.slide.common

data class DragDropFixedIndexes(
    val fixedIndexes: List<Int>,
)
