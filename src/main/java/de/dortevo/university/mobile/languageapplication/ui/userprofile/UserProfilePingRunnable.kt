/*
 * Ignores the received value and re-reads the spot client connection from the view model, passing
 * it to setSpotServerConnectionStatus.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

class UserProfilePingRunnable(private val value: Any,
                              private val profileActivity: UserProfileActivity) : Runnable {
    override fun run() {
        profileActivity.setSpotServerConnectionStatus(profileActivity.viewModel.isSpotClientConnected())
    }
}
