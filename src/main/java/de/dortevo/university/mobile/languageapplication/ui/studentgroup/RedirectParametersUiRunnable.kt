/*
 * Stores the redirect parameters on the StudentGroupActivity.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import java.io.Serializable

class RedirectParametersUiRunnable(private val item: Any, private val studentGroupActivity: StudentGroupActivity) :
    Runnable {

    override fun run() {

        // Only the Map type is checked at runtime, because the key and value types are erased.
        studentGroupActivity.redirectParameters = item as Map<String, Serializable>
    }
}
