/*
 * While the weakly held activity is still reachable, forwards each emitted state to the UI thread
 * as a StateUiThreadRunnable.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class StateUiThreadConsumer(
    private val weakActivity: WeakReference<MonthlyRaceActivity>,
    private val monthlyRaceActivity: MonthlyRaceActivity,
) : Consumer<Any> {
    override fun accept(it: Any) {
        // A null from get() skips posting. The runnable itself targets the monthlyRaceActivity
        // from the constructor.
        weakActivity.get()
            ?.runOnUiThread(
                StateUiThreadRunnable(
                    item = it,
                    monthlyRaceActivity = monthlyRaceActivity
                )
            )
    }
}
