/*
 * Draws a gauge on a grid tile: a needle image is scaled, pivoted and placed over a scale image,
 * then rotated by an animation to show test progress. Placing the needle needs the scale's
 * measured size, so bind defers it to the next pre-draw pass. updateProgress only re-runs the
 * animation and does not place the needle again.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter.grid

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.BounceInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class TestViewHolder(parentLayout: View): RecyclerView.ViewHolder(parentLayout) {

    private val petrolMeterScale: ImageView = parentLayout.findViewById(R.id.petrolMeterScale)
    private val petrolMeterNeedle: ImageView = parentLayout.findViewById(R.id.petrolMeterNeedle)
    private val petrolMeter: RelativeLayout = parentLayout.findViewById(R.id.petrolMeter)


    fun bind(progress: Double) {
        // Position the needle relative to the scale when the screen is drawn for the first time.
        val viewTreeObserver = itemView.viewTreeObserver
        // The listener removes itself after its first pre-draw, so the needle is placed once per
        // bind.
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                positionNeedle()

                // The captured observer can die if the view is reattached, so the listener is then
                // removed from the view's current observer.
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnPreDrawListener(this)
                } else {
                    itemView.viewTreeObserver.removeOnPreDrawListener(this)
                }
                return true
            }
        })
        setTestProgress(progress)

    }

    fun setMeterVisibility(testVisible: Boolean) {
        petrolMeter.visibility = if (testVisible) View.VISIBLE else View.GONE
    }

    fun updateProgress(progress: Double) {
        setTestProgress(progress)
    }

    internal fun positionNeedle() {
        // Set pivot point (X / Y)
        val scaledXPivot = (petrolMeterNeedle.drawable.intrinsicWidth * petrolMeterScale.measuredWidth).toFloat() / petrolMeterScale.drawable.intrinsicWidth * 0.82f
        val scaledYPivot = (petrolMeterNeedle.drawable.intrinsicHeight * petrolMeterScale.measuredHeight).toFloat() / petrolMeterScale.drawable.intrinsicHeight / 2
        // The needle is scaled by the scale's measured-to-intrinsic ratio. For example, a needle
        // 100 px wide on a scale 400 px intrinsic and 800 px measured becomes 200 px wide, with
        // pivot X at 164 (82%) and pivot Y at mid-height.
        petrolMeterNeedle.pivotX = scaledXPivot
        petrolMeterNeedle.pivotY = scaledYPivot

        // Set X
        val scaledWidth = (petrolMeterNeedle.drawable.intrinsicWidth * petrolMeterScale.measuredWidth).toFloat() / petrolMeterScale.drawable.intrinsicWidth
        // Puts the pivot at the scale's horizontal centre; in the example, x = 400 − 164 = 236.
        petrolMeterNeedle.x = petrolMeterScale.measuredWidth / 2 - scaledWidth * 0.82f

        // Set Y
        petrolMeterNeedle.y = petrolMeterScale.measuredHeight * (0.6f)

        resizeNeedle()
    }

    /**
     * Sizes the needle by the same ratio used for the pivot and x, shows it, and requests layout
     * so the new size takes effect.
     */
    private fun resizeNeedle() {

        // Resize the needle so it always looks the same
        petrolMeterNeedle.layoutParams.width = ((petrolMeterNeedle.drawable.intrinsicWidth * petrolMeterScale.measuredWidth).toFloat() / petrolMeterScale.drawable.intrinsicWidth).toInt()
        petrolMeterNeedle.layoutParams.height = ((petrolMeterNeedle.drawable.intrinsicHeight * petrolMeterScale.measuredHeight).toFloat() / petrolMeterScale.drawable.intrinsicHeight).toInt()
        petrolMeterNeedle.visibility = View.VISIBLE
        petrolMeterNeedle.requestLayout()
    }

    private fun setTestProgress(percentage: Double) {
        if (percentage < 0) {
            return
        }

        // Progress is a fraction: 0.5 turns the needle to 90 degrees and 1.0 to 180, animating
        // from its current angle. Negative values leave the needle as it is.
        val animation = ObjectAnimator.ofFloat(petrolMeterNeedle, "rotation", percentage.toFloat() * 180f)
        animation.duration = 1000
        // Above 0.9 the needle bounces at the end of the turn; otherwise it overshoots and settles
        // back.
        if (percentage > 0.9) {
            animation.interpolator = BounceInterpolator()
        } else {
            animation.interpolator = OvershootInterpolator()
        }
        animation.start()
    }
}
