package com.dortevo.university.statistic.core

import com.dortevo.university.statistic.core.dto.SlideScore
import com.dortevo.university.statistic.core.dto.SlideshowScore
import com.dortevo.university.statistic.core.dto.SlideshowScoreResult

/**
 * Scores a slideshow: each slide gives the share of its max score it reached (a quiz slide only
 * 1 or 0, by correctness), the shares are averaged by weight into scaledScore, and scaledScore is
 * graded 0..5 (1.0 → 5, ≥0.95 → 4, ≥0.9 → 3, ≥0.85 → 2, ≥0.8 → 1, below → 0).
 */
class ScoreCalculator {

    fun calculate(slideshowScore: SlideshowScore): SlideshowScoreResult {
        val slides = slideshowScore.slideScores
        val totalWeight = slides.sumOf { it.weight }
        val scaledScore = if (totalWeight > 0.0) {
            slides.sumOf { it.weight * share(it, slideshowScore.isQuiz) } / totalWeight
        } else 0.0

        return SlideshowScoreResult(
            score = grade(scaledScore),
            scaledScore = scaledScore,
            correctAnswersCount = slides.count { it.correct },
            totalAnswersCount = slides.size,
        )
    }

    private fun share(slide: SlideScore, isQuiz: Boolean): Double {
        if (isQuiz || slide.score == null || slide.maxScore <= 0.0) {
            return if (slide.correct) 1.0 else 0.0
        }
        return (slide.score / slide.maxScore).coerceIn(0.0, 1.0)
    }

    private fun grade(scaledScore: Double): Int = when {
        scaledScore >= 1.0 -> 5
        scaledScore >= 0.95 -> 4
        scaledScore >= 0.9 -> 3
        scaledScore >= 0.85 -> 2
        scaledScore >= 0.8 -> 1
        else -> 0
    }
}
