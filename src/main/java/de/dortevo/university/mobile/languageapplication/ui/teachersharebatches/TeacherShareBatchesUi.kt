/*
 * Holds lazy lookups of the share-batches screen's views, each resolved by findViewById on first
 * access and cached afterwards. If a property is read before the activity's content view is set,
 * findViewById returns null, and lazy keeps that null for every later read.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.widget.ProgressBar
import android.widget.TextView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode.QrCodeView

/**
 * The activity is not stored as a field; it is captured only by the lazy initializers.
 */
class TeacherShareBatchesUi(activity: TeacherShareBatchesActivity) {
    val titleTextView by lazy { activity.findViewById<TextView>(R.id.titleTextView) }
    val hotspotTextView by lazy { activity.findViewById<TextView>(R.id.hotspotTextView) }
    val ips by lazy { activity.findViewById<TextView>(R.id.ips) }
    val loading by lazy { activity.findViewById<ProgressBar>(R.id.loading) }
    val sharingCurrentProgress by lazy { activity.findViewById<TextView>(R.id.sharing_current_progress) }
    val qrCodeView by lazy { activity.findViewById<QrCodeView>(R.id.qrCodeView) }
    val qrLoadingProgress by lazy { activity.findViewById<ProgressBar>(R.id.qrLoadingProgress) }
    val warning by lazy { activity.findViewById<TextView>(R.id.warning) }
    val wifiTextView by lazy { activity.findViewById<TextView>(R.id.wifiTextView) }
}
