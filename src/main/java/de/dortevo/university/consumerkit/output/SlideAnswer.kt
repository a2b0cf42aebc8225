package de.dortevo.university.consumerkit.output

import java.util.Date

/**
 * A null score is counted from correct (1.0 or 0.0).
 */
data class SlideAnswer(
    val slideId: Long,
    val answeredAt: Date,
    val score: Double?,
    val maxScore: Double,
    val weight: Double,
    val correct: Boolean,
)
