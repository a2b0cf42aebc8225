/*
 * Shows the hotspot text view for an emitted true and sets it to GONE for false. A non-Boolean
 * value throws at the cast.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.view.View

class HotspotTextViewUiRunnable constructor(
    private val value: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        teacherActivity.ui.hotspotTextView.visibility =
            if (value as Boolean) View.VISIBLE else View.GONE
    }

}
