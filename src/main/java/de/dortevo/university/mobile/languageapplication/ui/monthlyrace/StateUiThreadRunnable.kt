/*
 * On the UI thread, maps a state string to the activity's loading, ready or error handler.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

internal class StateUiThreadRunnable(
    private val item: Any,
    private val monthlyRaceActivity: MonthlyRaceActivity,
) : Runnable {
    override fun run() {
        // A string that matches no branch does nothing, and a non-String item throws
        // ClassCastException.
        when (item as String) {
            "loading" -> monthlyRaceActivity.loading()
            "ready" -> {
                // Both stored months are bound before ready() runs. This covers lists that the
                // month runnables stored while isReady() was false.
                monthlyRaceActivity.bindRace(monthlyRaceActivity.currentMonth)
                monthlyRaceActivity.bindTable(monthlyRaceActivity.previousMonth)
                monthlyRaceActivity.ready()
            }
            "error" -> monthlyRaceActivity.error()
        }
    }
}
