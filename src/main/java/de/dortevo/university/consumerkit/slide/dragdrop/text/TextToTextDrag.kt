package de.dortevo.university.consumerkit.slide.dragdrop.text

/**
 * A sentence and the answer the user drags next to it.
 */
data class TextToTextDrag(
    val id: Long,
    val answer: String,
    val sentence: String,
)
