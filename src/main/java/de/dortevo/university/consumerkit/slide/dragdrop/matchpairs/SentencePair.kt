package de.dortevo.university.consumerkit.slide.dragdrop.matchpairs

/**
 * A sentence and the answer that belongs to it.
 */
data class SentencePair(
    val sentence: String,
    val answer: String,
)
