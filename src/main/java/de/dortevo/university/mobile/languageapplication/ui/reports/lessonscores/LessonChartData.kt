/*
 * Bundles student names with a list of per-lesson progress entries.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports.lessonscores

data class LessonChartData(
    val students: List<String>,
    val lessonProgressList: List<LessonProgressData>
)
