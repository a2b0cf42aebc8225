/*
 * Gives the profile activity typed access to its views. Each field calls findViewById on first
 * read and caches that view for later reads. Because the lookup searches the activity's current
 * layout, fields should be read only after that layout has been set.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import de.dortevo.university.mobile.languageapplication.R

/**
 * The constructor parameter is not stored as a field; each lazy initializer captures it instead.
 */
class UserProfileUi(activity: UserProfileActivity) {

    val profilePicture: ImageView by lazy {
        activity.findViewById(R.id.profilePicture)
    }

    val profilePictureAvatar: ImageView by lazy {
        activity.findViewById(R.id.profilePictureAvatar)
    }

    val username: TextView by lazy {
        activity.findViewById(R.id.username)
    }

    val email: TextView by lazy {
        activity.findViewById(R.id.email)
    }

    /**
     * This is the spinner that HideLoadingOnError and QrCodeRunnable set to GONE.
     */
    val loading: ProgressBar by lazy {
        activity.findViewById(R.id.loading)
    }

    val spotServerConnectionStatusWarning: TextView by lazy {
        activity.findViewById(R.id.spotServerConnectionStatusWarning)
    }

    val spotServerConnectionStatusOk: TextView by lazy {
        activity.findViewById(R.id.spotServerConnectionStatusOk)
    }

    val retryLrsProgressFailedButton: TextView by lazy {
        activity.findViewById(R.id.retryLrsProgressFailedButton)
    }

    val editProfileButton: TextView by lazy {
        activity.findViewById(R.id.editProfileButton)
    }

    val manageSpotNetworkText: TextView by lazy {
        activity.findViewById(R.id.manageSpotNetworkText)
    }

    val generateQrCodeButton: TextView by lazy {
        activity.findViewById(R.id.generateQrCodeButton)
    }

    val logoutText: TextView by lazy {
        activity.findViewById(R.id.logoutText)
    }
}
