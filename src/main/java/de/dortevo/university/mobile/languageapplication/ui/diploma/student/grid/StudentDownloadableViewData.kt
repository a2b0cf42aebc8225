/*
 * Carries one grid entry's subject id, title and drawable resource, which defaults to the student
 * diploma icon.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma.student.grid

import de.dortevo.university.mobile.languageapplication.R

data class StudentDownloadableViewData(
    val subjectId: Long,
    val title: String,
    val imageResource: Int = R.drawable.ic_student_diploma,
)
