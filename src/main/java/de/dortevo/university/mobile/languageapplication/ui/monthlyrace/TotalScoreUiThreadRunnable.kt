/*
 * On the UI thread, passes the emitted total score to the activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

internal class TotalScoreUiThreadRunnable(
    private val item: Any,
    private val monthlyRaceActivity: MonthlyRaceActivity,
) : Runnable {
    override fun run() {
        // The item must be a boxed Double; an Int or any other type throws ClassCastException.
        val totalScore = item as Double
        monthlyRaceActivity.setUserTotalScore(totalScore)
    }
}
