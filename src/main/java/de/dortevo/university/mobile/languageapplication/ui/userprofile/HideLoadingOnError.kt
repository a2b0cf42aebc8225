/*
 * Error handler that hides the profile screen's loading spinner for any error, without logging or
 * rethrowing it.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.view.View

internal class HideLoadingOnError constructor(private val profileActivity: UserProfileActivity) :
    (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        profileActivity.ui.loading.visibility = View.GONE
    }
}
