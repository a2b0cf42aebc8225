/*
 * Passes the item to saveAdvancedSettings on the UI thread; an item that is not a String throws
 * ClassCastException.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

internal class QrCodeScanAdvancedSettingsRunnable(
    private val item: Any,
    private val scanActivity: QrCodeScanActivity
) : Runnable {
    override fun run() {
        scanActivity.saveAdvancedSettings(item as String)
    }
}
