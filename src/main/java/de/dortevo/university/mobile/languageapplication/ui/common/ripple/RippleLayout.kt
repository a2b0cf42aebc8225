/*
 * Stacks rippleAmount circle views at the layout's centre, then scales and fades them with
 * staggered, endlessly repeating animators. The init block reads the attributes once into fixed
 * fields and builds the circles. startRippleAnimation shows them and plays one AnimatorSet;
 * stopRippleAnimation ends it and hides them. All circles share one Paint, so every ring has the
 * same colour and style.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.ripple

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import de.dortevo.university.mobile.languageapplication.R

/**
 * Circles that grow from the centre and fade out, one after another, while the animation runs
 * (for instance while devices are searched). Set with the rb_* attributes.
 */
class RippleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Kept apart from the layout's children so the animation touches only the circles, not views
     * added in XML.
     */
    private val ripples = mutableListOf<View>()
    private var animatorSet: AnimatorSet? = null

    private val radius: Float
    private val strokeWidth: Float
    private val duration: Int
    private val rippleAmount: Int
    private val scale: Float

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RippleLayout)
        paint.color = a.getColor(R.styleable.RippleLayout_rb_color, ContextCompat.getColor(context, R.color.ak_primary_color))
        strokeWidth = a.getDimension(R.styleable.RippleLayout_rb_strokeWidth, 2f * resources.displayMetrics.density)
        radius = a.getDimension(R.styleable.RippleLayout_rb_radius, 32f * resources.displayMetrics.density)
        duration = a.getInt(R.styleable.RippleLayout_rb_duration, 3000)
        rippleAmount = a.getInt(R.styleable.RippleLayout_rb_rippleAmount, 4)
        scale = a.getFloat(R.styleable.RippleLayout_rb_scale, 4f)
        // 0 fills the circles, 1 draws only their outline.
        paint.style = if (a.getInt(R.styleable.RippleLayout_rb_type, 0) == 0) Paint.Style.FILL else Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        a.recycle()

        // Each circle fits the radius plus stroke on both sides; with the defaults at density 2
        // that is 2 * (64 + 4) = 136 px.
        val size = (2 * (radius + strokeWidth)).toInt()
        repeat(rippleAmount) {
            val ripple = RippleView(context)
            // Index 0 puts each circle behind the views already in the layout.
            addView(ripple, 0, LayoutParams(size, size).apply { addRule(CENTER_IN_PARENT, TRUE) })
            // Hidden until started, so nothing shows before startRippleAnimation.
            ripple.visibility = INVISIBLE
            ripples.add(ripple)
        }
    }

    fun startRippleAnimation() {
        // A second call while running is ignored, so animators are not stacked.
        if (animatorSet?.isRunning == true) return
        val animators = mutableListOf<Animator>()
        ripples.forEachIndexed { index, ripple ->
            ripple.visibility = VISIBLE
            // Spreads the starts evenly over one period: 3000 ms with 4 circles gives 0, 750, 1500
            // and 2250 ms. With rippleAmount 0 the loop never runs, so nothing is divided.
            val delay = (index * duration / rippleAmount).toLong()
            animators += listOf(
                ObjectAnimator.ofFloat(ripple, "scaleX", 1f, scale),
                ObjectAnimator.ofFloat(ripple, "scaleY", 1f, scale),
                ObjectAnimator.ofFloat(ripple, "alpha", 1f, 0f)
            ).onEach {
                it.repeatCount = ValueAnimator.INFINITE
                it.repeatMode = ValueAnimator.RESTART
                // A start delay applies only before the first run; later repeats follow back to
                // back, so the stagger persists.
                it.startDelay = delay
                it.duration = duration.toLong()
            }
        }
        animatorSet = AnimatorSet().apply {
            playTogether(animators)
            start()
        }
    }

    fun stopRippleAnimation() {
        animatorSet?.end()
        // Dropping the set lets the next start build new animators; the circles are hidden
        // whatever scale and alpha they stopped at.
        animatorSet = null
        ripples.forEach { it.visibility = INVISIBLE }
    }

    private inner class RippleView(context: Context) : View(context) {
        override fun onDraw(canvas: Canvas) {
            val r = minOf(width, height) / 2f
            // The radius is reduced by strokeWidth so an outline stroke, centred on the circle's
            // edge, stays inside the view.
            canvas.drawCircle(r, r, r - strokeWidth, paint)
        }
    }
}
