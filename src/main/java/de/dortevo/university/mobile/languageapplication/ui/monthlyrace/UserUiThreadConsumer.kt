/*
 * While the weakly held activity is still alive, posts each emitted user to the UI thread as a
 * UserUiThreadRunnable.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class UserUiThreadConsumer(
    private val weakActivity: WeakReference<MonthlyRaceActivity>,
    private val monthlyRaceActivity: MonthlyRaceActivity,
) : Consumer<Any> {
    override fun accept(it: Any) {
        // get() returning null skips the post. The runnable stores into the monthlyRaceActivity
        // given to the constructor.
        weakActivity.get()
            ?.runOnUiThread(
                UserUiThreadRunnable(
                    item = it,
                    monthlyRaceActivity = monthlyRaceActivity
                )
            )
    }
}
