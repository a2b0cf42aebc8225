/*
 * On the UI thread, hands the emitted list of downloadable types to the activity's downloadables
 * layout.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid.DownloadableTypeViewData

internal class DownloadablesUiThreadRunnable(
    private val item: Any,
    private val monthlyRaceActivity: MonthlyRaceActivity,
) : Runnable {
    override fun run() {
        // An item that is not a List throws ClassCastException here, before setData is reached.
        val downloadableItems = item as List<DownloadableTypeViewData>
        monthlyRaceActivity.ui.downloadablesLayout.setData(downloadableItems)
    }
}
