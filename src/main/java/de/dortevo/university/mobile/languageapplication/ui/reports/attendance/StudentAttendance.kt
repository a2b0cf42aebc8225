/*
 * Holds a student's name alongside a list of integer attendance values.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports.attendance

data class StudentAttendance(
    val studentName: String,
    val attendance: List<Int>
)
