/*
 * Holds a lesson name together with a list of integer progress values.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports.lessonscores

data class LessonProgressData(
    val lessonName: String,
    val progressForEachStudent: List<Int>
)
