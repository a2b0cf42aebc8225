/*
 * Forwards each emitted total score to the UI thread as a TotalScoreUiThreadRunnable, but only
 * while the weakly held activity has not been collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class TotalScoreUiThreadConsumer(
    private val weakActivity: WeakReference<MonthlyRaceActivity>,
    private val monthlyRaceActivity: MonthlyRaceActivity,
) : Consumer<Any> {
    override fun accept(it: Any) {
        // The weak reference only decides whether to post. The runnable writes to the
        // monthlyRaceActivity passed to the constructor.
        weakActivity.get()
            ?.runOnUiThread(
                TotalScoreUiThreadRunnable(
                    item = it,
                    monthlyRaceActivity = monthlyRaceActivity
                )
            )
    }
}
