/*
 * Turns raw touch events on a view into tap, double-tap, long-press and four-direction swipe
 * callbacks. onTouch calls performClick on the view and passes every event to a GestureDetector,
 * whose inner listener takes on each gesture at its down event and routes it to the hook methods.
 * Subclasses can override only the four swipe hooks, since the tap hooks are private and empty. A
 * fling counts as a swipe only when the movement along its dominant axis and the velocity on that
 * axis both pass the thresholds in the companion object.
 */
package de.dortevo.university.mobile.languageapplication.ui.common

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Class to capture and process all swipes on the screen and filter the needed ones.
 *
 * @constructor Create OnSwipeTouchListener
 * @param context of calling activity.
 */
open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {

    private val gestureDetector: GestureDetector = GestureDetector(context, GestureListener())

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        view.performClick()
        return gestureDetector.onTouchEvent(event)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true here makes onTouch report the down event as handled, so the view keeps
         * receiving the rest of the gesture and flings, taps and long presses can be detected.
         */
        override fun onDown(event: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(event: MotionEvent): Boolean {
            onClick()
            return super.onSingleTapUp(event)
        }

        override fun onDoubleTap(event: MotionEvent): Boolean {
            onDoubleClick()
            return super.onDoubleTap(event)
        }

        override fun onLongPress(event: MotionEvent) {
            onLongClick()
            super.onLongPress(event)
        }

        override fun onFling(
            motionEventStart: MotionEvent?,
            motionEventEnd: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            try {
                // If the start event is null, 0 is used, so the distance is measured from the
                // origin.
                val diffY = motionEventEnd.y - (motionEventStart?.y ?: 0f)
                val diffX = motionEventEnd.x - (motionEventStart?.x ?: 0f)
                // Example: start x 50 and end x 200 at velocityX 300 gives diffX 150, which beats
                // diffY and both thresholds, so onSwipeRight runs.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                    }
                } else {
                    if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        // Screen y grows downward, so a negative diffY means an upward swipe.
                        if (diffY < 0) {
                            onSwipeUp()
                        } else {
                            onSwipeDown()
                        }
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            // The fling is always reported as not consumed, even when a swipe hook ran.
            return false
        }
    }

    private fun onClick() {
    }

    private fun onDoubleClick() {
    }

    private fun onLongClick() {
    }

    open fun onSwipeRight() {
    }

    open fun onSwipeLeft() {
    }

    open fun onSwipeUp() {
    }

    open fun onSwipeDown() {
    }

    companion object {
        /**
         * Coordinates are in pixels and velocity in pixels per second, and the checks are strict,
         * so exactly 100 does not count.
         */
        const val SWIPE_THRESHOLD = 100
        const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
