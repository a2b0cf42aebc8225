package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.view.View
import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses

/**
 * Runnable responsible of updating the UI for when the spot server went down or up
 *
 * @param downloadsActivity the download activity
 */
class SpotServerUiRunnable(
    private val value: Any?,
    private val downloadsActivity: DownloadsActivity
) : Runnable {

    override fun run() {
        val lastPingResponse: PingResponse = value as PingResponse

        // The icon colour comes from the activity's own state. The response only decides whether
        // the warning is shown.
        downloadsActivity.updateUISpotServerIconColor()

        // The warning stays visible only while the last ping counts as lost.
        downloadsActivity.ui.spotServerConnectionStatusWarning.visibility =
            if (PingResponses.isLost(lastPingResponse)) View.VISIBLE else View.GONE
    }
}
