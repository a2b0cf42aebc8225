/*
 * Gathers the mesh screen's views behind named properties so MeshActivity can reach them without
 * repeating lookups. Each property finds its view by id the first time it is read.
 */
package de.dortevo.university.mobile.languageapplication.ui.mesh

import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.ripple.RippleLayout

/**
 * Created as a field initializer of the activity, before its layout is set, which is why every
 * lookup is deferred. A successful lookup is cached, so members must only be read after the layout
 * has been inflated.
 */
internal class MeshUi(activity: MeshActivity) {

    val audioIncrease: CheckBox by lazy { activity.findViewById<CheckBox>(R.id.audioIncrease) }
    val autostopInTextView: TextView by lazy { activity.findViewById<TextView>(R.id.autostopInTextView) }
    val fileProgress: ProgressBar by lazy { activity.findViewById<ProgressBar>(R.id.fileProgress) }
    val filesProgress: ProgressBar by lazy { activity.findViewById<ProgressBar>(R.id.filesProgress) }
    val loading: ProgressBar by lazy { activity.findViewById<ProgressBar>(R.id.loading) }
    val lottieAnimation: LottieAnimationView by lazy { activity.findViewById<LottieAnimationView>(R.id.lottieAnimation) }
    val qrCodeView: ImageView by lazy { activity.findViewById<ImageView>(R.id.qrCodeView) }
    val progressLayout: ConstraintLayout by lazy { activity.findViewById<ConstraintLayout>(R.id.progressLayout) }
    val progressPercentages: ProgressBar by lazy { activity.findViewById<ProgressBar>(R.id.progressPercentages) }
    val rippleLayout: RippleLayout by lazy { activity.findViewById<RippleLayout>(R.id.rippleLayout) }
    val status: TextView by lazy { activity.findViewById<TextView>(R.id.status) }
    val statusScrollView: ScrollView by lazy { activity.findViewById<ScrollView>(R.id.statusScrollView) }
    val statusTextView: TextView by lazy { activity.findViewById<TextView>(R.id.statusTextView) }

}
