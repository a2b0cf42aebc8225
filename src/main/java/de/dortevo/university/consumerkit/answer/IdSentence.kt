/*
 * Pairs a sentence string with a Long identifier as immutable data.
 */
package de.dortevo.university.consumerkit.answer

data class IdSentence(
    val id : Long,
    val sentence: String
)
