/*
 * Stores the previous month's racers on the activity and fills the table at once only if the
 * activity is ready.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

internal class PreviousMonthUiThreadRunnable(
    private val item: Any,
    private val monthlyRaceActivity: MonthlyRaceActivity,
) : Runnable {
    override fun run() {
        monthlyRaceActivity.previousMonth = item as List<RaceScore>
        // Otherwise the stored list fills the table later, when StateUiThreadRunnable handles the
        // "ready" state.
        if (monthlyRaceActivity.isReady()) {
            monthlyRaceActivity.bindTable(monthlyRaceActivity.previousMonth)
        }
    }
}
