package de.dortevo.university.consumerkit.slide.common

/**
 * One choice of a choice slide; isSelected marks the choices that make up the right answer.
 */
data class SelectableAnswerData(
    val id: Long,
    val isSelected: Boolean,
    val text: String,
)
