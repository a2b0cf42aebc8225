/*
 * Shows an emitted bitmap as the scan status image. It makes the icon mask and the status view
 * visible, sets a rounded-corner copy of the bitmap and puts a gray circle drawable behind it.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.graphics.Bitmap
import android.view.View
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.qrcode.BitmapUtil

internal class QrCodeScanBitmapRunnable(
    private val item: Any,
    private val scanActivity: QrCodeScanActivity
) : Runnable {
    override fun run() {
        // The item must be a Bitmap; any other type throws ClassCastException.
        val bitmap = item as Bitmap
        scanActivity.ui.iconImageMask.visibility = View.VISIBLE
        scanActivity.ui.statusBitmap.visibility = View.VISIBLE
        // The bitmap's own width is passed as the second argument to
        // BitmapUtil.roundedCornerBitmap.
        scanActivity.ui.statusBitmap.setImageBitmap(BitmapUtil.roundedCornerBitmap(bitmap, bitmap.width))
        scanActivity.ui.statusBitmap.setBackgroundResource(R.drawable.ic_circle_gray_24dp)
    }
}
