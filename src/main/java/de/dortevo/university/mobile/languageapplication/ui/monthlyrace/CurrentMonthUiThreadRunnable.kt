/*
 * On the UI thread, stores the current month's racers on the activity and binds the race right
 * away once the activity is ready.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

internal class CurrentMonthUiThreadRunnable(
    private val item: Any,
    private val monthlyRaceActivity: MonthlyRaceActivity,
) : Runnable {
    override fun run() {
        // An item that is not a List throws ClassCastException here.
        monthlyRaceActivity.currentMonth = item as List<RaceScore>
        // If the activity is not ready yet, the stored list is bound later, when
        // StateUiThreadRunnable handles "ready".
        if (monthlyRaceActivity.isReady()) {
            monthlyRaceActivity.bindRace(monthlyRaceActivity.currentMonth)
        }
    }
}
