/*
 * Stores an emitted String on the activity, then asks the activity to generate the client QR code.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

class LocalQrCodeTextUiRunnable constructor(
    private val value: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        // The text is set before generateQrCodeForClient is called, so it is already on the
        // activity when that call runs.
        teacherActivity.localWifiHotspotQrCodeText = value as String
        teacherActivity.generateQrCodeForClient()
    }

}
