/*
 * Slide scores of one run; isQuiz makes every slide count 1 or 0 by correctness.
 */
package com.dortevo.university.statistic.core.dto

data class SlideshowScore(
    val slideScores: List<SlideScore>,
    val isQuiz: Boolean,
)
