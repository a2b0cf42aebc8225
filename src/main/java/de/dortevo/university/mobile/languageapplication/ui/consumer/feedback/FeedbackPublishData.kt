/*
 * Read-only bundle of a user id, a content unit id and a test flag.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback

data class FeedbackPublishData(
    val userId: String,
    val contentUnitId: Long,
    val isTest: Boolean,
)
