/*
 * Gives the scan activity one place to reach its layout views, each found by ID on first read and
 * then cached by a lazy delegate, so later reads skip the lookup. Because the lookup runs on first
 * access, no property should be read before the activity has set its content view, since only the
 * inflated layout holds these IDs. The lazy blocks capture the activity, so this holder keeps it
 * reachable for as long as the holder lives.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView

import de.dortevo.university.mobile.languageapplication.R

class QrCodeScanViews(activity: QrCodeScanActivity) {
    val addedStudentsRecyclerView: RecyclerView by lazy {
        activity.findViewById(R.id.addedStudentsRecyclerView)
    }
    val coordinator: CoordinatorLayout by lazy {
        activity.findViewById(R.id.coordinator)
    }
    val detectedBarcodeImageView: ImageView by lazy {
        activity.findViewById(R.id.detected_barcode_image_view)
    }
    val finishScanButton: Button by lazy {
        activity.findViewById(R.id.finishScanButton)
    }
    val nearbyClassroom: Button by lazy {
        activity.findViewById(R.id.nearbyClassroom)
    }
    val flashButton: CheckBox by lazy {
        activity.findViewById(R.id.flashButton)
    }
    val goBackButton: ImageView by lazy {
        activity.findViewById(R.id.goBackButton)
    }
    val helpBottomSheetLayout: ConstraintLayout by lazy {
        activity.findViewById(R.id.helpBottomSheetLayout)
    }
    val openErrorCodeButton: Button by lazy {
        activity.findViewById(R.id.openErrorCodeButton)
    }
    val scanBorderAnimationImageView: ImageView by lazy {
        activity.findViewById(R.id.scan_border_animation_image_view)
    }
    val scanBorderImageView: ImageView by lazy {
        activity.findViewById(R.id.scan_border_image_view)
    }
    val scanStatusTextView: TextView by lazy {
        activity.findViewById(R.id.statusTextView)
    }
    /**
     * The lookup is typed as the custom ScanningAnimationView, so the layout entry with this ID
     * must be of that class or reading the property fails with a ClassCastException.
     */
    val scanningAnimationView: ScanningAnimationView by lazy {
        activity.findViewById(R.id.scanningAnimationView)
    }
    val studentsCount: TextView by lazy {
        activity.findViewById(R.id.studentsCount)
    }
    val topMenuHelp: ImageView by lazy {
        activity.findViewById(R.id.topMenuHelp)
    }
    val statusBitmap: ImageView by lazy {
        activity.findViewById(R.id.statusBitmap)
    }
    val iconImageMask: CardView by lazy {
        activity.findViewById(R.id.iconImageMask)
    }
    val zxingBarcodeLayout: DecoratedBarcodeView by lazy {
        activity.findViewById(R.id.zxingBarcodeLayout)
    }
    /**
     * Searched across the whole activity hierarchy rather than inside zxingBarcodeLayout, so it
     * resolves to the first view found with this ID, which can be one inflated inside the
     * decorated barcode view.
     */
    val zxingBarcodeSurface: BarcodeView by lazy {
        activity.findViewById(R.id.zxing_barcode_surface)
    }
}
