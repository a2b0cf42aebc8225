/*
 * Updates the spot server indicator on the chapter activity from a PingResponse on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import android.view.View

import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses

class ChapterSpotServerStatusRunnable(
    private val value: Any,
    private val chapterActivity: ChapterActivity) : Runnable {

    override fun run() {
        // A value of any other type throws ClassCastException before the UI is touched.
        val pingResponse: PingResponse = value as PingResponse
        chapterActivity.updateUISpotServerIconColor()
        // The warning is shown only while PingResponses.isLost reports the connection as lost;
        // otherwise it is removed from layout with GONE.
        chapterActivity.ui.spotServerConnectionStatusWarning.visibility =
            if (PingResponses.isLost(pingResponse)) View.VISIBLE else View.GONE
    }
}
