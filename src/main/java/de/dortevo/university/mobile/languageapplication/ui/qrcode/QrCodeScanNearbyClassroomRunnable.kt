/*
 * Makes the nearby-classroom view visible on the UI thread whenever a Boolean is emitted.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.view.View

internal class QrCodeScanNearbyClassroomRunnable(
    private val item: Any,
    private val scanActivity: QrCodeScanActivity
) : Runnable {
    override fun run() {
        // The cast only checks that the item is a Boolean; its value is ignored, so false also
        // shows the view.
        @Suppress("UNUSED_VARIABLE")
        val ignore = item as Boolean
        scanActivity.ui.nearbyClassroom.visibility = View.VISIBLE
    }
}
