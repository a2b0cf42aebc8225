/*
 * Toggles the warning view from a Boolean event: false always hides it, and true shows it unless
 * the QR code view is visible.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.view.View

class ShowWarningRunnable(
    private val event: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        val b = event as Boolean

        if (!b) {
            teacherActivity.ui.warning.visibility = View.GONE
            return
        }

        // While the QR code view is visible, the warning keeps whatever visibility it already had.
        if (teacherActivity.ui.qrCodeView.visibility == View.VISIBLE) {
            return
        }

        if (teacherActivity.ui.warning.visibility == View.VISIBLE) {
            return
        }

        teacherActivity.ui.warning.visibility = View.VISIBLE
    }
}
