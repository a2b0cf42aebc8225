/*
 * Immutable pair of a subject id and an Int color, compared by value.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

data class LevelScoreData(
    val subjectId: Long,
    val scoreColor: Int
)
