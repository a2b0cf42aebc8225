/*
 * Pairs a list of integer dates with per-student attendance records.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports.attendance

data class AttendanceData(
    val dates: List<Int>,
    val attendance: List<StudentAttendance>
)
