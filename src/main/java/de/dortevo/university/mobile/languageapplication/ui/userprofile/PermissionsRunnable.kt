/*
 * Handles a permission-result item on the UI thread. A grant resets the activity's refusal counter
 * and a refusal asks for the permissions again. After repeated refusals it posts an indefinite
 * error message instead of asking.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import androidx.core.app.ActivityCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class PermissionsRunnable(
    private val item: Any,
    private val profileActivity: UserProfileActivity
) : Runnable {
    override fun run() {
        val requestPermissions = item as RequestPermissions

        if (requestPermissions.granted) {
            profileActivity.permissionsRequested = 0
        } else {
            // The counter is incremented before the check, so from 0 the first and second refusals
            // (1, 2) request again and the third (3) posts the error, as does every refusal after
            // it.
            profileActivity.permissionsRequested++

            if (profileActivity.permissionsRequested < 3) {
                ActivityCompat.requestPermissions(
                    profileActivity,
                    requestPermissions.permissions,
                    requestPermissions.requestCode
                )
            } else {
                profileActivity.viewModel.messages.top.errorIndefinite
                    .onNext(
                        ParameterizedMessage(R.string.mesh_error_permissions_disabled)
                    )
            }
        }
    }
}
