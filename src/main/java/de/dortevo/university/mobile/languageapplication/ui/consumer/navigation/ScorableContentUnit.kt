/*
 * Contract for receiving the numeric score reached in the current content unit.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation

interface ScorableContentUnit {
    fun setScore(score: Double)
}
