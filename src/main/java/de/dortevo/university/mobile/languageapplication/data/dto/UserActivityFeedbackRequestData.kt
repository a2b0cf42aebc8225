/*
 * Request body for a batch of user activity feedback: a wrapper with the daily marker, country,
 * device type and platform holds a list of timed, typed entries.
 */
package de.dortevo.university.mobile.languageapplication.data.dto

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class UserActivityFeedbackRequestData(
    @SerializedName("dailyUserMarker") val marker: String,
    @SerializedName("country") val countryCode: String,
    @SerializedName("deviceType") val deviceType: String,
    @SerializedName("platform") val platform: String = "LANGUAGES",
    @SerializedName("events") val events: List<FeedbackEntry>
) {
    @Serializable
    data class FeedbackEntry(
        @Transient
        val id: Long? = null,
        @SerializedName("time") val dateTime: String,
        @SerializedName("type") val feedbackType: String,
        @SerializedName("dataNumber") val contentUnitId: Long,
        @SerializedName("data") val data: String,
    )
}
