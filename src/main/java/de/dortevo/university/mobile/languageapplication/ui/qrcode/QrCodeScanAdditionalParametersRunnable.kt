/*
 * Sets the activity's additionalParameters to the item; the cast checks only that the item is a
 * Map, not its key and value types.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

internal class QrCodeScanAdditionalParametersRunnable(
    private val item: Any,
    private val scanActivity: QrCodeScanActivity
) : Runnable {
    override fun run() {
        scanActivity.additionalParameters = item as Map<String, String>
    }
}
