/*
 * Fills the same two keys as OpenProfileMap1 with the same values: the student's userId and the
 * view model's group batch id.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import java.io.Serializable

class OpenProfileMap2(student: Student, viewModel: StudentGroupViewModel) : HashMap<String, Serializable>() {

    init {
        this["studentId"] = student.userId
        this["studentGroup"] = viewModel.groupBatch.id
    }
}
