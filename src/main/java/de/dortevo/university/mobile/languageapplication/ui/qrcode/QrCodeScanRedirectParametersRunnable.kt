/*
 * Sets the activity's redirectParameters to the item; the cast checks only that the item is a Map,
 * not its key and value types.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

internal class QrCodeScanRedirectParametersRunnable(
    private val item: Any,
    private val scanActivity: QrCodeScanActivity
) : Runnable {
    override fun run() {
        scanActivity.redirectParameters = item as Map<String, String>
    }
}
