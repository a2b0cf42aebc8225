/*
 * Adds a student to the scan screen's list on the UI thread, then scrolls to the last row and
 * updates the count label.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.qrcode.handler.addstudents.AddedStudent

internal class QrCodeScanAddedStudentRunnable(
    private val item: Any,
    private val scanActivity: QrCodeScanActivity
) : Runnable {
    override fun run() {
        // The item must be a Pair whose first element is an AddedStudent, or a ClassCastException
        // is thrown; the second element is not read.
        val result = item as Pair<*, *>
        val addedStudent = result.first as AddedStudent
        scanActivity.addedStudentsListAdapter.addStudent(addedStudent.student)
        // Skips scrolling for an empty list, where position -1 would be invalid; with 3 items it
        // scrolls to position 2.
        if (scanActivity.addedStudentsListAdapter.itemCount > 0) {
            scanActivity.ui.addedStudentsRecyclerView.scrollToPosition(
                scanActivity.addedStudentsListAdapter.itemCount - 1
            )
        }
        scanActivity.ui.studentsCount.text = scanActivity.getString(
            R.string.teacher_create_users_added,
            scanActivity.addedStudentsListAdapter.itemCount
        )
    }
}
