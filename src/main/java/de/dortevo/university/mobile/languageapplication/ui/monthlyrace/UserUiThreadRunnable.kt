/*
 * On the UI thread, stores the emitted user on the activity without redrawing anything.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import de.dortevo.university.mobile.languageapplication.data.entity.User

internal class UserUiThreadRunnable(
    private val item: Any,
    private val monthlyRaceActivity: MonthlyRaceActivity,
) : Runnable {
    override fun run() {
        // Any item that is not a User throws ClassCastException before the field is set.
        val user = item as User
        monthlyRaceActivity.user = user
    }
}
