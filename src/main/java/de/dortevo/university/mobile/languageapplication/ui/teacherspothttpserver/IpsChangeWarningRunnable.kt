/*
 * Shows the same IP-change warning as IpsChangeRunnable, with the same strings and the same
 * picture-in-picture skip; a skipped event is not retried.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import de.dortevo.university.mobile.languageapplication.R

class IpsChangeWarningRunnable(
    private val event: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        // Throws ClassCastException when the emitted value is not a Boolean.
        val b = event as Boolean

        if (teacherActivity.isInPipMode()) {
            return
        }
        teacherActivity.showQRChangeWarning(
            teacherActivity.getString(R.string.teacher_spot_http_server_ips_change),
            teacherActivity.getString(R.string.teacher_spot_http_server_ips_change_description)
        )
    }
}
