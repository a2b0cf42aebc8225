/*
 * Shows the spot network management text for true and sets it GONE for false, so it takes no
 * layout space while hidden.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.view.View

class UserProfileSpotNetworkRunnable(private val value: Any,
                                     private val profileActivity: UserProfileActivity) : Runnable {
    override fun run() {
        profileActivity.ui.manageSpotNetworkText.visibility = if (value as Boolean) View.VISIBLE
        else View.GONE
    }
}
