/*
 * Applies batch colors to the QR code view on the UI thread. One batch gets a solid color and the
 * two-users icon, and several get a gradient and the three-users icon. A batch without its own
 * color uses the default from CreationBatches. Afterwards it hides the QR spinner and sets
 * batchesSet, which QrCodeBitmapUpdate checks.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchComplete
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import android.view.View

internal class BatchColorsUpdate(
    private val value: Any,
    private val activity: TeacherShareBatchesActivity
) : Runnable {
    override fun run() {
        // Unchecked cast: the element type is not verified here.
        value as List<CreationBatchComplete>
        // An empty list leaves icon and colors untouched but still hides the spinner below.
        if (value.isNotEmpty()) {
            if (value.size == 1) {
                activity.ui.qrCodeView.setQrCodeIcon(R.drawable.ic_qr_two_users)
                activity.ui.qrCodeView
                    .setQrCodeMainColor(
                        value.first().creationBatch.color ?: CreationBatches.getDefaultColor(
                            activity
                        )
                    )
            } else {
                activity.ui.qrCodeView.setQrCodeIcon(R.drawable.ic_qr_three_users)
                activity.ui.qrCodeView
                    .setQrCodeGradientColor(value.map {
                        it.creationBatch.color
                            ?: CreationBatches.getDefaultColor(
                                activity
                            )
                    })
            }
        }
        activity.ui.qrLoadingProgress.visibility = View.GONE
        activity.batchesSet = true
    }
}
