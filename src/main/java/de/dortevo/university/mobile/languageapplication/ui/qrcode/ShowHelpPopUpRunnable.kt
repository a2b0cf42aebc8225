/*
 * Sets showHelpPopUp from the value, which must be a Boolean, then calls
 * setHelpBottomSheetBehavior on the activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

class ShowHelpPopUpRunnable(
    private val it: Any,
    private val scanActivity: QrCodeScanActivity
) :
    Runnable {
    override fun run() {
        scanActivity.apply {
            showHelpPopUp = it as Boolean
            setHelpBottomSheetBehavior()
        }
    }
}
