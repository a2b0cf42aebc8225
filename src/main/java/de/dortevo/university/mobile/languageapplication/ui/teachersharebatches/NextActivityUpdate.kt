/*
 * Stores the emitted class as the activity that NavigateUpdate later starts. The generic cast is
 * unchecked.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import androidx.appcompat.app.AppCompatActivity

internal class NextActivityUpdate(
    private val value: Any,
    private val activity: TeacherShareBatchesActivity
) : Runnable {
    override fun run() {
        activity.nextActivity = value as Class<out AppCompatActivity>
    }
}
