/*
 * Hides the create-hotspot view on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.view.View

class CreateHotspotVisibilityUiRunnable constructor(
    private val value: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        // The emitted value is never read, so any emission removes the view from the layout.
        teacherActivity.ui.createHotspot.visibility = View.GONE
    }

}
