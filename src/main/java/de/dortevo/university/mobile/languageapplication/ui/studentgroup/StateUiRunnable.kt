/*
 * Maps a state string to a loading-indicator action: "loading" starts it, "ready" stops it and
 * "error" hides it.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

class StateUiRunnable(private val item: Any, private val studentGroupActivity: StudentGroupActivity) :
    Runnable {

    override fun run() {

        // Each chosen runnable is posted again through the activity's runOnUiThread, any other
        // string is ignored, and a non-String item throws.
        when (item as String) {
            "loading" -> studentGroupActivity.runOnUiThread(LoadingStartRunnable(studentGroupActivity))
            "ready" -> studentGroupActivity.runOnUiThread(LoadingStopRunnable(studentGroupActivity))
            "error" -> studentGroupActivity.runOnUiThread(LoadingHideRunnable(studentGroupActivity))
        }

    }
}
