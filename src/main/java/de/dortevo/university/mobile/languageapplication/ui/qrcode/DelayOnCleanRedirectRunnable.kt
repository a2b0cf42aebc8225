/*
 * Assigns the received value to the activity's delayOnCleanRedirect; any value other than a Long
 * throws ClassCastException on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

class DelayOnCleanRedirectRunnable(
    private val it: Any,
    private val scanActivity: QrCodeScanActivity
) :
    Runnable {
    override fun run() {
        scanActivity.apply {
            delayOnCleanRedirect = it as Long
        }
    }
}
