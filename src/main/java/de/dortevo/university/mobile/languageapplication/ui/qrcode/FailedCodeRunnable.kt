/*
 * Assigns the received value to the activity's failedCode; a non-String value throws
 * ClassCastException.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

class FailedCodeRunnable(
    private val it: Any,
    private val scanActivity: QrCodeScanActivity
) :
    Runnable {
    override fun run() {
        scanActivity.apply {
            failedCode = it as String
        }
    }
}
