package com.dortevo.university.statistic.core.dto

/**
 * One answered slide. A null score means the slide only knows right or wrong.
 */
data class SlideScore(
    val correct: Boolean,
    val score: Double?,
    val maxScore: Double,
    val weight: Double,
)
