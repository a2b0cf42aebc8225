/*
 * Stores the item as the activity's nextActivity on the UI thread; an item that is not a Class
 * throws ClassCastException.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

internal class QrCodeScanClassRunnable(
    private val item: Any,
    private val scanActivity: QrCodeScanActivity
) : Runnable {
    override fun run() {
        scanActivity.nextActivity = item as Class<*>
    }
}
