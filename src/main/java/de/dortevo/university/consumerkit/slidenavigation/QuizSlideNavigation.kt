/*
 * Puts a quiz navigation bar beside the slide and keeps it in step with the quiz. Construction
 * inflates the bar into the slide's parent, constrains the slide to end at the bar's divider and
 * wires close and previous to the Quiz controller. selectSlide refreshes the previous button and
 * the progress text for each slide shown. A running countdown reports a time-out to the controller
 * unless onSlideShowFinish or onDestroy cancels it first.
 */
package de.dortevo.university.consumerkit.slidenavigation

import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slidenavigation.model.QuizNavigationData
import java.util.Locale

/**
 * Navigation bar for quizzes: close, previous, progress and the remaining time. The slides move on
 * by themselves once answered. A duration above zero (seconds) runs a timer that ends the quiz; with
 * zero the quiz has no time limit.
 */
class QuizSlideNavigation(
    private val slideLayout: ConstraintLayout,
    private val quizNavigation: NavigationController.Quiz,
    private val duration: Int,
    private val slideCount: Int
) : NavigationController<QuizNavigationData> {

    /**
     * The slide must already sit in a ConstraintLayout parent, or this cast throws; the bar is
     * added to that parent.
     */
    private val consumerLayout = slideLayout.parent as ConstraintLayout

    private val closeButton: ImageView
    private val beforeButton: ImageView
    private val progressTextView: TextView
    private val timerTextView: TextView
    private val controllerDivider: View

    private var timer: CountDownTimer? = null

    init {
        // Passing the parent as root attaches the inflated bar to it, so the lookups below find
        // its views inside consumerLayout.
        ConstraintLayout.inflate(
            consumerLayout.context,
            R.layout.consumer_kit_layout_quiz_navigation,
            consumerLayout
        )

        closeButton = consumerLayout.findViewById(R.id.closeButton)
        beforeButton = consumerLayout.findViewById(R.id.beforeButton)
        progressTextView = consumerLayout.findViewById(R.id.progressTextView)
        timerTextView = consumerLayout.findViewById(R.id.timerTextView)
        controllerDivider = consumerLayout.findViewById(R.id.controllerDivider)

        // Cloning after inflation captures the bar's views too; the slide is pinned to the parent
        // on three sides and ends where the divider starts, so it fills the width left of the bar.
        ConstraintSet().apply {
            clone(consumerLayout)
            connect(slideLayout.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(slideLayout.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(slideLayout.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(slideLayout.id, ConstraintSet.END, controllerDivider.id, ConstraintSet.START)
            applyTo(consumerLayout)
        }

        closeButton.setOnClickListener { quizNavigation.close() }
        beforeButton.setOnClickListener { quizNavigation.showPreviousSlide() }

        if (duration > 0) {
            startTimer()
        } else {
            timerTextView.visibility = View.GONE
        }
    }

    /**
     * Example with slideCount 10: index 0 hides the previous button and shows 1/10, index 4 shows
     * 5/10, and a repeated slide at index 12 still shows 10/10.
     */
    override fun selectSlide(navigationData: QuizNavigationData) {
        beforeButton.visibility = if (navigationData.selectedIndex > 0) View.VISIBLE else View.INVISIBLE
        // Slides asked again after a wrong answer come after the last one and keep its number.
        progressTextView.text = "${minOf(navigationData.selectedIndex + 1, slideCount)}/$slideCount"
    }

    override fun onSlideShowFinish() {
        stopTimer()
    }

    override fun onDestroy() {
        stopTimer()
    }

    private fun startTimer() {
        // Ticks once a second; remaining time is truncated to whole seconds, so 61500 ms left
        // displays 1:01.
        timer = object : CountDownTimer(duration * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                showTime(millisUntilFinished / 1000)
            }

            override fun onFinish() {
                // Clearing the reference first turns a later stopTimer into a no-op for this
                // finished timer.
                timer = null
                showTime(0)
                quizNavigation.onTimeOut()
            }
        }.start()
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    /**
     * Minutes unpadded and seconds as two digits, e.g. 125 gives 2:05; Locale.ROOT keeps ASCII
     * digits whatever the device language.
     */
    private fun showTime(seconds: Long) {
        timerTextView.text = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
    }
}
