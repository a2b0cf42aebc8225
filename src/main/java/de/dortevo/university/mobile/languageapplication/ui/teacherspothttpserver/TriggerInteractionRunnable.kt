/*
 * Switches the server screen between normal and screensaver mode from a Boolean event. True hides
 * the content, dims the window and plays a random Lottie animation. False cancels the animation
 * and restores the content and the system brightness. Nothing changes while the server is not
 * running.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.view.View
import android.view.WindowManager

import de.dortevo.university.mobile.languageapplication.R

class TriggerInteractionRunnable(
    private val event: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity,
    private val layoutParams: WindowManager.LayoutParams
) : Runnable {

    override fun run() {
        // Throws ClassCastException for a non-Boolean event.
        val b = event as Boolean

        if (teacherActivity.isServerRunning) {
            if (!b) {
                teacherActivity.ui.lottieAnimation.cancelAnimation()
                teacherActivity.ui.lottieAnimation.visibility = View.GONE
                teacherActivity.ui.scrollView.visibility = View.VISIBLE
                // Hands brightness back to the system setting; the change to layoutParams only
                // takes effect once it is assigned back to window.attributes.
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                teacherActivity.window.attributes = layoutParams
                return
            }

            teacherActivity.ui.scrollView.visibility = View.GONE
            teacherActivity.ui.lottieAnimation.visibility = View.VISIBLE

            // Dim the screen and show one of the screensaver animations at random
            layoutParams.screenBrightness = 0.15f
            teacherActivity.window.attributes = layoutParams

            // Math.random returns a value in [0, 1): below 0.3 picks animation 1 (30%), 0.3 up to
            // 0.6 picks animation 2 (30%), and the rest picks animation 3 (40%). For example, 0.45
            // selects screensaver 2.
            val random = Math.random()
            if (random < 0.3) {
                teacherActivity.ui.lottieAnimation.setAnimation(R.raw.lottie_spot_server_screensaver_1)
            } else if (random < 0.6) {
                teacherActivity.ui.lottieAnimation.setAnimation(R.raw.lottie_spot_server_screensaver_2)
            } else {
                teacherActivity.ui.lottieAnimation.setAnimation(R.raw.lottie_spot_server_screensaver_3)
            }

            teacherActivity.ui.lottieAnimation.playAnimation()
        }
    }
}
