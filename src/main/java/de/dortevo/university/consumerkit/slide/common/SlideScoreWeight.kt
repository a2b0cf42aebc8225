package de.dortevo.university.consumerkit.slide.common

/**
 * How much a slide counts: its maximal score and its weight in the slideshow score.
 */
data class SlideScoreWeight(
    val slideId: Long,
    val maxScore: Double,
    val weight: Double,
)
