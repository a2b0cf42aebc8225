/*
 * On the UI thread, checks that the item is a PingResponse and then refreshes the activity's
 * server icon colour.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse

internal class PingUiThreadRunnable(
    private val item: Any,
    private val monthlyRaceActivity: MonthlyRaceActivity,
) : Runnable {
    override fun run() {
        // Any other item throws ClassCastException, so the icon update runs only for a
        // PingResponse.
        val response = item as PingResponse
        monthlyRaceActivity.updateUISpotServerIconColor()
    }
}
