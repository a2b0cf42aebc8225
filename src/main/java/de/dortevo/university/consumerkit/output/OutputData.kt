package de.dortevo.university.consumerkit.output

import java.util.Date

/**
 * Result of one run of a slideshow: when it ran and one answer per answered slide. Serialised as
 * is, so the field names are the ones the score calculation reads ("answers", "correct", ...).
 */
data class OutputData(
    val slideshowId: Long,
    val contentUnitId: Long,
    val startedAt: Date,
    val finishedAt: Date,
    val answers: List<SlideAnswer>,
)
