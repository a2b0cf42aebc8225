/*
 * The two ratings; submitFeedback forwards typed text only for NEGATIVE.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback

enum class FeedbackType {
    POSITIVE,
    NEGATIVE
}
