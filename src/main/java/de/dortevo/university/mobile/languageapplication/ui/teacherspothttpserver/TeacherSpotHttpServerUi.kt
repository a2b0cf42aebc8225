/*
 * Gives typed access to the views of the teacher spot server screen. Each view is found by id in
 * the activity on first access and then cached by lazy. The first access of any property must come
 * after the activity has set the layout that holds these ids, or the lookup finds nothing. The
 * runnables in this package read and change these views on the UI thread, for example warning,
 * qrCodeView, scrollView and lottieAnimation.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

import com.airbnb.lottie.LottieAnimationView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode.QrCodeView

class TeacherSpotHttpServerUi(
    private val activity: TeacherSpotHttpServerActivity
) {

    val dortevo: ImageView by lazy {
        activity.findViewById(R.id.dortevo)
    }
    val classroomNameTextView: TextView by lazy {
        activity.findViewById(R.id.classroomNameTextView)
    }
    val createHotspot: TextView by lazy {
        activity.findViewById(R.id.createHotspot)
    }
    val hotspotTextView: TextView by lazy {
        activity.findViewById(R.id.hotspotTextView)
    }
    val ips: TextView by lazy {
        activity.findViewById(R.id.ips)
    }
    val loading: ProgressBar by lazy {
        activity.findViewById(R.id.loading)
    }
    /**
     * Screensaver view: TriggerInteractionRunnable loads one of three animations into it and plays
     * it, then cancels and hides it when interaction resumes.
     */
    val lottieAnimation: LottieAnimationView by lazy {
        activity.findViewById(R.id.lottieAnimation)
    }
    val pipGuide: Guideline by lazy {
        activity.findViewById(R.id.pipGuide)
    }
    val pipLayout: ConstraintLayout by lazy {
        activity.findViewById(R.id.pipLayout)
    }
    val pipTitleTextView: TextView by lazy {
        activity.findViewById(R.id.pipTitleTextView)
    }
    /**
     * ShowWarningRunnable checks this view's visibility; while it is visible, a true warning event
     * leaves the warning untouched.
     */
    val qrCodeView: QrCodeView by lazy {
        activity.findViewById(R.id.qrCodeView)
    }
    /**
     * TriggerInteractionRunnable swaps this view with lottieAnimation: it is hidden while the
     * screensaver plays and visible again afterwards.
     */
    val scrollView: ScrollView by lazy {
        activity.findViewById(R.id.scrollView)
    }
    val showConnectedDevices: Button by lazy {
        activity.findViewById(R.id.showConnectedDevices)
    }
    val startServer: Button by lazy {
        activity.findViewById(R.id.startServer)
    }
    val setupSever: Button by lazy {
        activity.findViewById(R.id.setupSever)
    }
    val stopServer: Button by lazy {
        activity.findViewById(R.id.stopServer)
    }
    val viewAsStudent: Button by lazy {
        activity.findViewById(R.id.viewAsStudent)
    }
    val unicef: ImageView by lazy {
        activity.findViewById(R.id.unicef)
    }
    /**
     * ShowWarningRunnable shows this view for true and hides it for false.
     */
    val warning: TextView by lazy {
        activity.findViewById(R.id.warning)
    }
    val wifiHotspotQrCode: ImageView by lazy {
        activity.findViewById(R.id.wifiHotspotQrCode)
    }
    val wifiTextView: TextView by lazy {
        activity.findViewById(R.id.wifiTextView)
    }
    val qrCodeCard: CardView by lazy {
        activity.findViewById(R.id.qrCodeCard)
    }
    val wifiHotspotQrCodeTitleTextView: TextView by lazy {
        activity.findViewById(R.id.wifiHotspotQrCodeTitleTextView)
    }
    val wifiHotspotCredentials: TextView by lazy {
        activity.findViewById(R.id.wifiHotspotCredentials)
    }
    val uploadedTextView: TextView by lazy {
        activity.findViewById(R.id.uploadedTextView)}
}
