/*
 * Stores one piece of user feedback on a content unit as a Room row, with the event type, optional
 * free text and selection, country and device details.
 */
package de.dortevo.university.mobile.languageapplication.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackType

/**
 * With autoGenerate, the default id of 0 lets Room assign a new key on insert.
 */
@Entity(tableName = "activity_user_feedback")
data class ActivityFeedback(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0,
    @ColumnInfo(name = "daily_user_marker") val dailyUserMarker: String,
    @ColumnInfo(name = "content_unit_id") val contentUnitId: Long,
    @ColumnInfo(name = "feedback") val feedback: String?,
    @ColumnInfo(name = "country_code") val countryCode: String?,
    @ColumnInfo(name = "event_type") val eventType: FeedbackType,
    @ColumnInfo(name = "feedback_selection") val feedbackSelection: String?,
    @ColumnInfo(name = "timestamp") val timestamp: String,
    @ColumnInfo(name = "is_device_tablet") val isTablet: Boolean
)
