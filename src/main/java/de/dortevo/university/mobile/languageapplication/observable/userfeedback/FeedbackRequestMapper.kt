/*
 * Turns local feedback entities into backend requests, one per daily user marker, each carrying
 * that marker's entries as events.
 */
package de.dortevo.university.mobile.languageapplication.observable.userfeedback

import de.dortevo.university.mobile.languageapplication.data.dto.UserActivityFeedbackRequestData
import de.dortevo.university.mobile.languageapplication.data.entity.ActivityFeedback
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackType

/**
 * The backend accepts the events grouped by the dailyUserMarker, so
 * let's separate our local entries according to that group by and map to the correct
 * request structure
 */
internal object FeedbackRequestMapper {
    /**
     * Longer markers are cut, so a 60-character marker keeps its first 49.
     */
    private const val MAX_DAILY_MARKER_LEN = 49
    private const val NEGATIVE_KEY = "single_activity_negative_feedback"
    private const val POSITIVE_KEY = "single_activity_positive_feedback"
    private const val COUNTRY_PLACEHOLDER = "UNKNOWN"
    private const val DEVICE_TABLET = "ANDROID_TABLET"
    private const val DEVICE_MOBILE = "ANDROID_MOBILE"

    fun toRequest(feedback: List<ActivityFeedback>): List<UserActivityFeedbackRequestData> {
        // Groups keep the order in which markers first appear, so entries with markers A, B, A
        // give request A with two events, then B.
        return feedback
            .groupBy { it.dailyUserMarker }
            .map { markerGroup ->
                val deviceType = when (markerGroup.value.first().isTablet) {
                    true -> DEVICE_TABLET
                    else -> DEVICE_MOBILE
                }
                // A null country code on that first entry becomes UNKNOWN.
                UserActivityFeedbackRequestData(
                    marker = markerGroup.key.take(MAX_DAILY_MARKER_LEN),
                    countryCode = markerGroup.value.first().countryCode ?: COUNTRY_PLACEHOLDER,
                    deviceType = deviceType,
                    events = markerGroup.value.map {
                        // The data field prefers feedbackSelection, then free-text feedback, and
                        // falls back to an empty string.
                        UserActivityFeedbackRequestData.FeedbackEntry(
                            id = it.id,
                            dateTime = it.timestamp,
                            feedbackType = when (it.eventType) {
                                // Every eventType other than POSITIVE is sent with the negative
                                // key.
                                FeedbackType.POSITIVE -> POSITIVE_KEY
                                else -> NEGATIVE_KEY
                            },
                            contentUnitId = it.contentUnitId,
                            data = it.feedbackSelection ?: it.feedback ?: ""
                        )
                    }
                )
            }
    }
}
