/*
 * On the UI thread, shows the QR change warning with the title and description strings about
 * changed HTTP server addresses. The cast requires a Boolean, and any Boolean triggers the
 * warning.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import de.dortevo.university.mobile.languageapplication.R

internal class ChangeWarningUpdate(
    private val value: Any,
    private val activity: TeacherShareBatchesActivity
) : Runnable {
    override fun run() {
        value as Boolean
        activity.showQRChangeWarning(
            title = activity.getString(R.string.teacher_spot_http_server_ips_change),
            description = activity.getString(R.string.teacher_spot_http_server_ips_change_description)
        )
    }
}
