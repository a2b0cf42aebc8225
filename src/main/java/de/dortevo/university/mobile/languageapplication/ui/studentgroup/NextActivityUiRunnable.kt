package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import androidx.appcompat.app.AppCompatActivity

/**
 * Stores the activity class to open next on the StudentGroupActivity.
 */
class NextActivityUiRunnable(private val item: Any, private val studentGroupActivity: StudentGroupActivity) :
    Runnable {

    override fun run() {

        // Because of type erasure, the cast checks only that the item is a Class.
        studentGroupActivity.nextActivity = item as Class<out AppCompatActivity>
    }
}
