/*
 * Builds a serializable map with the student's userId under studentId and the group batch id under
 * studentGroup.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import java.io.Serializable

class OpenProfileMap1(student: Student, viewModel: StudentGroupViewModel) : HashMap<String, Serializable>() {

    init {
        this["studentId"] = student.userId
        this["studentGroup"] = viewModel.groupBatch.id
    }
}
