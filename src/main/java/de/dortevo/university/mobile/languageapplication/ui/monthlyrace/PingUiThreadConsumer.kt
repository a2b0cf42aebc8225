/*
 * While the weakly held activity still exists, posts a PingUiThreadRunnable to the UI thread for
 * each emitted ping value.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class PingUiThreadConsumer(
    private val weakActivity: WeakReference<MonthlyRaceActivity>,
    private val monthlyRaceActivity: MonthlyRaceActivity,
) : Consumer<Any> {
    override fun accept(it: Any) {
        // weakActivity only decides whether anything is posted. The runnable acts on the
        // monthlyRaceActivity passed to the constructor.
        weakActivity.get()
            ?.runOnUiThread(
                PingUiThreadRunnable(
                    item = it,
                    monthlyRaceActivity = monthlyRaceActivity
                )
            )
    }
}
