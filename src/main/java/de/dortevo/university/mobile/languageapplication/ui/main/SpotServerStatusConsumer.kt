/*
 * Toggles the server connection warning from ping results. Each value is cast to PingResponse and
 * PingResponses.isLost decides: a lost connection makes the warning visible, any other result
 * removes it from layout.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import android.view.View
import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class SpotServerStatusConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity):
    Consumer<T> {
    override fun accept(it: T) {
        // No update happens after the weakly referenced activity has been collected.
        weakActivity.get()?.runOnUiThread {
            it.let { it as PingResponse }
                .let { pingResponse ->
                    mainActivity.ui.spotServerConnectionStatusWarning.visibility =
                        if (PingResponses.isLost(pingResponse)) View.VISIBLE else View.GONE
                }
        }
    }
}
