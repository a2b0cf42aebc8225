/*
 * Calls the activity's redirect on the UI thread; the carried value is never read.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

class RedirectRunnable(
    private val it: Any,
    private val scanActivity: QrCodeScanActivity
) :
    Runnable {
    override fun run() {
        scanActivity.apply {
            redirect()
        }
    }
}
