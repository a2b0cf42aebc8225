/*
 * Starts navigation to the stored nextActivity when the string "navigate" arrives, and any other
 * string is ignored.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import de.dortevo.university.mobile.languageapplication.ui.util.startNavigation

internal class NavigateUpdate(
    private val value: Any,
    private val activity: TeacherShareBatchesActivity
) : Runnable {
    override fun run() {
        value as String
        when (value) {
            "navigate" -> {
                // NextActivityUpdate must have set nextActivity first, or the !! throws.
                activity.startNavigation(activity.nextActivity!!)
            }
        }
    }
}
