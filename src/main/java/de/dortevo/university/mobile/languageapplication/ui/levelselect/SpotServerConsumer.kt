/*
 * Handles each ping response from an RxJava stream by refreshing the spot server indicator on the
 * level select screen. It switches to the UI thread of one weakly held activity. It then also
 * requires the screen, which is held weakly here, to still exist. The icon colour is refreshed
 * first. The warning is then shown only for a lost response.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import android.app.Activity
import android.view.View
import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class SpotServerConsumer<T : Any>(
    private val weakActivity: WeakReference<*>,
    levelSelectActivity: LevelSelectActivity
) : Consumer<T> {
    private val weakLevelSelectActivity = WeakReference(levelSelectActivity)

    override fun accept(it: T) {
        (weakActivity.get() as Activity?)?.runOnUiThread {
            val levelSelectActivity = weakLevelSelectActivity.get() ?: return@runOnUiThread
            // Items must be PingResponse instances.
            val response = it as PingResponse
            levelSelectActivity.updateUISpotServerIconColor()
            levelSelectActivity.ui.spotServerConnectionStatusWarning.visibility =
                if (PingResponses.isLost(response)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
    }
}
