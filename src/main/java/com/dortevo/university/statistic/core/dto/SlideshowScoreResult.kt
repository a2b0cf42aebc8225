package com.dortevo.university.statistic.core.dto

/**
 * score is the grade 0..5; scaledScore the weighted share of the reachable points, 0..1.
 */
data class SlideshowScoreResult(
    val score: Int,
    val scaledScore: Double,
    val correctAnswersCount: Int,
    val totalAnswersCount: Int,
)
