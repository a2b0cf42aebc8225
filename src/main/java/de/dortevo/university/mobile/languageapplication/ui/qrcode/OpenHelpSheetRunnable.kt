/*
 * Expands the activity's help bottom sheet and turns on swiping for it; the carried value is never
 * read, so every emission opens the sheet.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import com.google.android.material.bottomsheet.BottomSheetBehavior

class OpenHelpSheetRunnable(
    private val it: Any,
    private val scanActivity: QrCodeScanActivity
) :
    Runnable {
    override fun run() {
        scanActivity.apply {
            helpBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            helpBottomSheetBehavior.isSwipeEnabled = true
        }
    }
}
