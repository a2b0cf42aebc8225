/*
 * Scrolls a ScrollView with an animation while a drag nears its top or bottom edge. autoScrollView
 * compares the touch Y with edge zones about two thirds of a letter size deep, sets autoScrollGoal
 * one letter size further, and animateAutoScroll animates scrollY there. isAutoScrolling is never
 * cleared when an animation ends, so releaseAutoScroll must run before another scroll can start.
 */
package de.dortevo.university.consumerkit.slide.dragdrop

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.widget.ScrollView

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.util.getIntegerLong

class DragDropAutoScroll(context: Context) {
    var isAutoScrolling = false
    var autoScrollGoal = 0
    private val resources: Resources = context.resources
    private var autoScrollAnimator: ObjectAnimator? = null
    private val autoScrollDuration = getIntegerLong(context, R.integer.consumer_kit_scroll_animation)
    private val minTouchViewHeight =
        resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_drop_letter_size)

    fun autoScrollView(locationY: Int, scrollView: ScrollView) {
        //Prevents from multiple auto scroll animation
        if (isAutoScrolling || scrollView.childCount == 0) return

        //Prevents from auto scroll when not needed
        val setHeight = scrollView.getChildAt(0).height
        val scrollViewHeight = scrollView.height
        // Content no taller than the viewport cannot scroll.
        if (scrollViewHeight >= setHeight) return

        //Top check
        val scrollY = scrollView.scrollY
        // Example: letter size 60, scrollY 200 gives threshold 239.6, so locationY 230 sets the
        // goal to max(140, 0) = 140.
        if (scrollY != 0 && locationY < scrollY + minTouchViewHeight * 0.66) {
            autoScrollGoal = Math.max(scrollY - minTouchViewHeight, 0)
            animateAutoScroll(scrollView)
            return
        }

        //Bottom check
        val bottomScrollPosition = scrollY + scrollViewHeight
        // Example: content 1000, viewport 400, scrollY 550 gives bottom 950, so locationY 920 sets
        // the goal to min(610, 600) = 600, the furthest scroll.
        if (bottomScrollPosition != setHeight && locationY >= bottomScrollPosition - minTouchViewHeight * 0.66) {
            autoScrollGoal =
                Math.min(scrollY + minTouchViewHeight, setHeight - scrollViewHeight)
            animateAutoScroll(scrollView)
        }
    }

    fun releaseAutoScroll() {
        autoScrollAnimator?.cancel()
        autoScrollAnimator = null
        isAutoScrolling = false
    }

    fun animateAutoScroll(scrollView: ScrollView) {
        // A second call while animating stops the scroll instead of restarting it.
        if (isAutoScrolling) {
            releaseAutoScroll()
            return
        }
        isAutoScrolling = true
        autoScrollAnimator?.cancel()
        autoScrollAnimator =
            ObjectAnimator.ofInt(
                scrollView,
                "scrollY",
                autoScrollGoal
            ).setDuration(autoScrollDuration)
        autoScrollAnimator!!.start()
    }
}
