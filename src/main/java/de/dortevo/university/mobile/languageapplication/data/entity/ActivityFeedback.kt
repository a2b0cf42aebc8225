package de.dortevo.university.mobile.languageapplication.data.entity

import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackType

/**
 * id defaults to 0, so records built without one are equal whenever all other fields match.
 */
data class ActivityFeedback(
    val id: Long = 0,
    val dailyUserMarker: String,
    val contentUnitId: Long,
    val feedback: String?,
    val countryCode: String?,
    val eventType: FeedbackType,
    val feedbackSelection: String?,
    val timestamp: String,
    val isTablet: Boolean
)
