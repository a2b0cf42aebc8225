/*
 * Fixed set of three negative reasons: too easy, too hard and too long.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback

enum class FeedbackNegativeSelections {
    TOO_EASY,
    TOO_HARD,
    TOO_LONG
}
