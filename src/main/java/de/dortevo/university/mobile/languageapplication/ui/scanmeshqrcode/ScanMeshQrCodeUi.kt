/*
 * Looks up the progress bar and Lottie animation views on first use, so they must not be read
 * before the activity's layout is set.
 */
package de.dortevo.university.mobile.languageapplication.ui.scanmeshqrcode

import android.widget.ProgressBar
import com.airbnb.lottie.LottieAnimationView
import de.dortevo.university.mobile.languageapplication.R

class ScanMeshQrCodeUi(activity: ScanMeshQrCodeActivity) {

    val loading: ProgressBar by lazy { activity.findViewById(R.id.loading) }
    val lottieAnimation: LottieAnimationView by lazy { activity.findViewById(R.id.lottieAnimation) }
}
