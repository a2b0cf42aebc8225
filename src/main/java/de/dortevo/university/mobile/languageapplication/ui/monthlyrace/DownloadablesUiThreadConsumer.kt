/*
 * Wraps each emitted downloadables value in a DownloadablesUiThreadRunnable and posts it to the UI
 * thread of the weakly held activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class DownloadablesUiThreadConsumer(
    private val weakActivity: WeakReference<MonthlyRaceActivity>,
    monthlyRaceActivity: MonthlyRaceActivity,
) : Consumer<Any> {
    override fun accept(it: Any) {
        // Once the activity has been collected, the call ends here and the item is dropped without
        // any UI work.
        val activity = weakActivity.get() ?: return
        activity.runOnUiThread(
            DownloadablesUiThreadRunnable(
                item = it,
                monthlyRaceActivity = activity
            )
        )
    }
}
