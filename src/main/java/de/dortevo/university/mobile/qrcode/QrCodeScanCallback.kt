package de.dortevo.university.mobile.qrcode

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback

/**
 * A [BarcodeCallback] whose subclasses only handle the result; possible result points are ignored.
 */
abstract class QrCodeScanCallback : BarcodeCallback {
    override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
    }
}
