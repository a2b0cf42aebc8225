/*
 * Chooses how to ask for permissions, using permissionsRequested as a denial counter that a
 * granted result resets to 0.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions

class PermissionsUpdate(private val value: Any, private val teacherSpotActivity: TeacherSpotHttpServerActivity) : Runnable {

    override fun run() {
        val request = value as RequestPermissions
        if (request.granted) {
            teacherSpotActivity.permissionsRequested = 0
        } else if (teacherSpotActivity.permissionsRequested++ < 1) {
            teacherSpotActivity.showRequiredPermissionsDirect(request)
        } else {
            teacherSpotActivity.showRequiredPermissionsWizard()
        }
    }
}
