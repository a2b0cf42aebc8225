/*
 * Takes each emitted current-month value and posts a CurrentMonthUiThreadRunnable to the UI thread
 * of the activity held in weakActivity.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class CurrentMonthUiThreadConsumer(
    private val weakActivity: WeakReference<MonthlyRaceActivity>,
    monthlyRaceActivity: MonthlyRaceActivity,
) : Consumer<Any> {
    override fun accept(it: Any) {
        // If the activity has been garbage collected, get() returns null and the item is dropped.
        // Otherwise the runnable gets the activity read from the reference.
        weakActivity.get()
            ?.let { activity ->
                activity.runOnUiThread(
                    CurrentMonthUiThreadRunnable(
                        item = it,
                        monthlyRaceActivity = activity
                    )
                )
            }
    }
}
