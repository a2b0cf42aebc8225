/*
 * Shows or hides the hotspot hint text on the UI thread. False uses GONE, so the hidden text also
 * frees its layout space.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.view.View

internal class HotspotVisibilityUpdate(
    private val value: Any,
    private val activity: TeacherShareBatchesActivity
) : Runnable {
    override fun run() {
        value as Boolean
        if (value)
            activity.ui.hotspotTextView.visibility = View.VISIBLE
        else
            activity.ui.hotspotTextView.visibility = View.GONE
    }
}
