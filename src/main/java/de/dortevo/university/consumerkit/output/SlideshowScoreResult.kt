/*
 * Holds a slideshow's score, its scaled form, and its correct and total answer counts.
 */
package de.dortevo.university.consumerkit.output

data class SlideshowScoreResult(
    val score: Int,
    val scaledScore: Double,
    val correctAnswersCount: Int,
    val totalAnswersCount: Int
)
