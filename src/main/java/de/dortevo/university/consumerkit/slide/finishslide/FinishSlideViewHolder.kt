/*
 * Builds the finish screen of a slideshow. It inflates a base layout into the given parent, wires
 * the reset and close buttons, and then inflates one score layout chosen by the score type string,
 * which it fills from the score. "A" and "COINS" show the first score children of a container as
 * earned and the rest greyed. "GAUGE" rotates a needle image over a scale by a fraction derived
 * from the score. For "GAUGE" and "COINS", a matching feedback audio file, if found, is played
 * through a lazily created player, which the lifecycle listener releases on destroy.
 */
package de.dortevo.university.consumerkit.slide.finishslide

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw

import de.dortevo.university.consumerkit.Configuration
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.consumer.ScoreFeedbackAudio
import de.dortevo.university.consumerkit.consumer.ScoreType
import de.dortevo.university.consumerkit.output.SlideshowScoreResult
import de.dortevo.university.consumerkit.slide.common.DrawableShadow
import de.dortevo.university.consumerkit.util.AnimatorListenerAbstract
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

import java.lang.ref.WeakReference

@Suppress("MagicNumber")
/**
 * FinishSlideViewHolder is responsible for displaying score results.
 *
 * Depending on the participants's score different views, layouts, backgrounds and feedback audios are used.
 */
internal class FinishSlideViewHolder(parentView: ConstraintLayout, scoreResult: SlideshowScoreResult, scoreFeedbackAudios: List<ScoreFeedbackAudio>?, resetListener: (() -> Unit)?, private val closeListener: () -> Unit, scoreType: ScoreType) {

    private val context: Context = parentView.context
    private val resources: Resources = context.resources
    /**
     * Created on first access. For score types that play no audio, the first access is the release
     * call in onDestroy.
     */
    private val audioPlayer by lazy {
        SlideAudioPlayerImpl(context)
    }

    /**
     * Container from the base layout that receives exactly one score layout; it is assigned in
     * init before any score method inflates into it.
     */
    private val finishSlideLayout: ConstraintLayout

    /**
     * The gauge's half turn is split into six equal sections. A section is one sixth of the range
     * and a half section one twelfth, used to aim the needle at section middles.
     */
    private val PETROL_METER_SECTION = 1.0 / 6.0
    private val PETROL_METER_HALF_SECTION = PETROL_METER_SECTION / 2.0

    /**
     * The getter builds a new listener on every read; each one only releases the audio player on
     * destroy.
     */
    val slideLifecycleListener: SlideLifecycleListener
        get() = object : SlideLifecycleListener {

            override fun onDestroy() {
                audioPlayer.release()
            }
        }

    init {
        // The base layout must be inflated first, since every following findViewById lookup
        // depends on its views.
        View.inflate(context, R.layout.consumer_kit_layout_finish_slide, parentView)
        finishSlideLayout = parentView.findViewById(R.id.finishSlideLayout)
        val resetSlideShow = parentView.findViewById<View>(R.id.resetSlideShow)
        // Without a reset listener the reset button is hidden, so its click handler can never fire
        // with a null listener in practice.
        resetSlideShow.visibility = if (resetListener != null) View.VISIBLE else View.GONE
        resetSlideShow.setOnClickListener { resetListener?.invoke() }
        initCloseButton(parentView)

        // A type string matching no branch inflates no score layout, leaving only the base layout
        // with its buttons.
        when (scoreType.type) {
            "A" -> aScore(parentView, scoreResult)
            "COINS" -> coin(parentView, scoreResult)
            "GAUGE" -> petrolMeter(parentView, scoreResult)
        }

        handleAudio(scoreType, scoreResult, scoreFeedbackAudios)
    }

    private fun initCloseButton(parentView: ConstraintLayout) {
        val closeButtonTablet = parentView.findViewById<View>(R.id.closeButtonTablet)
        val closeButtonMobile = parentView.findViewById<View>(R.id.closeButtonPhone)

        // A boolean resource picks which close button is shown; both get the same handler, so
        // either one calls closeListener.
        val useTabletButton = resources.getBoolean(R.bool.consumer_kit_is_tablet)

        if (useTabletButton) {
            closeButtonTablet.visibility = View.VISIBLE
            closeButtonMobile.visibility = View.GONE
        } else {
            closeButtonTablet.visibility = View.GONE
            closeButtonMobile.visibility = View.VISIBLE
        }

        closeButtonTablet.setOnClickListener { closeListener() }
        closeButtonMobile.setOnClickListener { closeListener() }
    }

    /**
     * Only "GAUGE" and "COINS" play feedback; if no audio matches the score, nothing plays.
     */
    private fun handleAudio(scoreType: ScoreType, scoreResult: SlideshowScoreResult, scoreFeedbackAudios: List<ScoreFeedbackAudio>?) {
        when (scoreType.type) {
            "GAUGE", "COINS" -> {
                getAudioForScore(scoreFeedbackAudios, scoreResult.score)?.let { audioFile ->
                    audioPlayer.setAudioFile(audioFile).play()
                }
            }
        }
    }

    /**
     * Prefers entries whose language equals the name of Configuration.language and whose score
     * matches, then language-free entries with that score. For example, with two entries for the
     * current language at score 3, one is picked at random by shuffling; with none, a
     * null-language score 3 entry is used, otherwise null.
     */
    private fun getAudioForScore(scoreFeedbackAudios: List<ScoreFeedbackAudio>?, score: Int): String? {
        scoreFeedbackAudios ?: return null

        // Get audio where current language and score matches
        var audio = scoreFeedbackAudios.filter { it.language == Configuration.language.name && it.score == score }.shuffled().firstOrNull()

        // If there is no audio for that language and score, get generic audio for score
        if (audio == null) {
            audio = scoreFeedbackAudios.filter { it.score == score && it.language == null }.shuffled().firstOrNull()
        }

        return audio?.audioFile
    }

    /**
     * Every child of the coin container must be an ImageView, or the cast throws. With score 3 and
     * five children, the first three coins are full and the last two are grey; a score at or below
     * zero greys all, and one above the child count fills all.
     */
    private fun coin(parentView: ConstraintLayout, scoreResult: SlideshowScoreResult) {
        View.inflate(context, R.layout.consumer_kit_layout_finish_slide_coin, finishSlideLayout)

        val scoreContainer = parentView.findViewById<ViewGroup>(R.id.resultScoreCoin)
        scoreContainer.visibility = View.VISIBLE
        var i = 0
        val count = scoreContainer.childCount
        while (i < count) {
            val scoreView = scoreContainer.getChildAt(i) as ImageView

            addBackgroundShadow(scoreView, R.drawable.consumer_kit_ic_score_coin)
            scoreView.setImageResource(R.drawable.consumer_kit_ic_score_coin)

            if (i < scoreResult.score) {
                scoreView.alpha = 1.0f
                scoreView.setImageResource(R.drawable.consumer_kit_ic_score_coin)
            } else {
                // Unearned coins use a fully desaturated copy of the coin drawable at 40% opacity
                // instead of a separate grey image.
                val drawable = ContextCompat.getDrawable(context, R.drawable.consumer_kit_ic_score_coin)
                val matrix = ColorMatrix()
                matrix.setSaturation(0f)
                val filter = ColorMatrixColorFilter(matrix)
                drawable?.colorFilter = filter
                scoreView.setImageDrawable(drawable)
                scoreView.alpha = 0.4f
            }
            i++
        }
    }

    /**
     * Same earned/unearned split as the coin layout, but unearned items switch to a dedicated grey
     * drawable.
     */
    private fun aScore(parentView: ConstraintLayout, scoreResult: SlideshowScoreResult) {
        View.inflate(context, R.layout.consumer_kit_layout_finish_slide_a, finishSlideLayout)

        val scoreContainer = parentView.findViewById<ViewGroup>(R.id.resultScoreA)
        scoreContainer.visibility = View.VISIBLE
        var i = 0
        val count = scoreContainer.childCount
        while (i < count) {
            val scoreView = scoreContainer.getChildAt(i) as ImageView

            addBackgroundShadow(scoreView, R.drawable.consumer_kit_ic_score_a)

            if (i < scoreResult.score) {
                scoreView.setImageResource(R.drawable.consumer_kit_ic_score_a)
            } else {
                scoreView.setImageResource(R.drawable.consumer_kit_ic_score_a_grey)
            }

            i++
        }
    }

    private fun addBackgroundShadow(imageView: ImageView, sourceId: Int) {
        // The non-null assertion throws if the resource cannot be loaded.
        val drawable = ContextCompat.getDrawable(context, sourceId)!!
        val colors = intArrayOf(0xff888888.toInt(), 0)
        val gradient = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors)
        // The shadow reuses the item's own drawable with a gradient running bottom to top from
        // opaque grey to transparent.
        val ds = DrawableShadow(context, drawable, drawable, gradient, 10f)
        imageView.background = ShapeDrawable(ds)
    }

    private fun petrolMeter(parentView: ConstraintLayout, scoreResult: SlideshowScoreResult) {
        View.inflate(context, R.layout.consumer_kit_layout_finish_slide_gauge, finishSlideLayout)

        val gauge = parentView.findViewById<ViewGroup>(R.id.petrolMeter)
        val petrolMeterNeedle = gauge.findViewById<ImageView>(R.id.petrolMeterNeedle)
        val petrolMeterScale = gauge.findViewById<ImageView>(R.id.petrolMeterScale)
        gauge.visibility = View.VISIBLE

        // Needle geometry needs measured sizes, which exist only after layout, so it is deferred
        // to just before the first draw; the rotation animation below starts at once, and its
        // pivot is set before that draw.
        gauge.doOnPreDraw {
            positionNeedle(petrolMeterScale, petrolMeterNeedle)
        }

        val percentage = getPetrolMeterPercentage(scoreResult.score)
        setTestProgress(percentage, petrolMeterNeedle)
    }

    private fun positionNeedle(petrolMeterScale: ImageView, petrolMeterNeedle: ImageView) {
        val widthRatio = 0.82f
        // The scale's measured-to-intrinsic ratio maps needle drawable sizes to screen sizes. Take
        // a scale of 400×200 intrinsic shown at 800×400 (factor 2) and a needle of 100×20: the
        // pivot lands at 100·0.82·2 = 164 across and 20·400/(2·200) = 20 down, i.e. the vertical
        // middle.
        val needleWidth = petrolMeterNeedle.drawable.intrinsicWidth * widthRatio * petrolMeterScale.measuredWidth / petrolMeterScale.drawable.intrinsicWidth
        val needleHeight = petrolMeterNeedle.drawable.intrinsicHeight.toFloat() * petrolMeterScale.measuredHeight / (2f * petrolMeterScale.drawable.intrinsicHeight)
        petrolMeterNeedle.pivotX = needleWidth
        petrolMeterNeedle.pivotY = needleHeight
        // Places the pivot at the scale's horizontal centre: with the numbers above, x = 400 − 164
        // = 236, and y = 400·0.63 = 252.
        petrolMeterNeedle.x = petrolMeterScale.measuredWidth / 2 - (petrolMeterNeedle.drawable.intrinsicWidth * petrolMeterScale.measuredWidth).toFloat() / petrolMeterScale.drawable.intrinsicWidth * widthRatio
        petrolMeterNeedle.y = petrolMeterScale.measuredHeight * 0.63f

        resizeNeedle(petrolMeterNeedle, petrolMeterScale)
    }

    private fun resizeNeedle(petrolMeterNeedle: ImageView, petrolMeterScale: ImageView) {
        // The needle is resized by the same per-axis factor: 100×20 becomes 200×40, so the pivot
        // of 164 is 0.82 of its width and 20 is half its height.
        petrolMeterNeedle.layoutParams.width = ((petrolMeterNeedle.drawable.intrinsicWidth * petrolMeterScale.measuredWidth).toFloat() / petrolMeterScale.drawable.intrinsicWidth).toInt()
        petrolMeterNeedle.layoutParams.height = ((petrolMeterNeedle.drawable.intrinsicHeight * petrolMeterScale.measuredHeight).toFloat() / petrolMeterScale.drawable.intrinsicHeight).toInt()
        // The needle becomes visible only once sized, and requestLayout applies the new layout
        // params.
        petrolMeterNeedle.visibility = View.VISIBLE
        petrolMeterNeedle.requestLayout()
    }

    /**
     * A single-value ObjectAnimator rotates from the current rotation to 180° times the fraction.
     * For example, score 2 gives 5/12 → 75° with overshoot, and score 5 gives 1.0 → 180° with
     * bounce, since only fractions above 0.9 bounce.
     */
    private fun setTestProgress(percentage: Double, petrolMeterNeedle: ImageView) {
        if (percentage <= 0) {
            setAboveZeroProgress(petrolMeterNeedle)
        } else {
            val animObject = ObjectAnimator.ofFloat(petrolMeterNeedle, "rotation", 180f * percentage.toFloat())
            animObject.duration = 1000
            if (percentage > 0.9) {
                animObject.interpolator = BounceInterpolator()
            } else {
                animObject.interpolator = OvershootInterpolator()
            }
            animObject.start()
        }
    }

    /**
     * A zero score gets a short wobble: after 600 ms the needle swings from 0° to 18° over 800 ms,
     * then returns to 0°.
     */
    private fun setAboveZeroProgress(petrolMeterNeedle: ImageView) {
        // The listener holds the needle only weakly, so the animation does not keep it alive; if
        // it has been collected, the return swing is skipped.
        val weaKReference = WeakReference(petrolMeterNeedle)
        val animObject = ObjectAnimator.ofFloat(petrolMeterNeedle, "rotation", 0f, 18f)

        animObject.duration = 800
        animObject.startDelay = 600

        animObject.interpolator = OvershootInterpolator()
        animObject.addListener(object : AnimatorListenerAbstract() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                weaKReference.get()?.let { meterNeedle ->
                    setZeroProgress(meterNeedle)
                }
            }
        })

        animObject.start()
    }

    private fun setZeroProgress(petrolMeterNeedle: ImageView) {
        // The return swing runs from wherever the first animation ended back to 0° over 600 ms.
        val objectAnimator = ObjectAnimator.ofFloat(petrolMeterNeedle, "rotation", 0.0f)
        objectAnimator.duration = 600
        objectAnimator.interpolator = AccelerateInterpolator()
        objectAnimator.start()
    }

    /**
     * Scores 1 to 4 aim at the middle of sections two to five, (n + 0.5)/6; for example, score 3
     * gives 7/12 ≈ 0.583, which is 105°. Score 5 is the full half turn; 0 and any other value map
     * to 0, which triggers the zero wobble.
     */
    private fun getPetrolMeterPercentage(score: Int): Double {
        return when (score) {
            0 -> 0.0
            1 -> PETROL_METER_SECTION + PETROL_METER_HALF_SECTION
            2 -> 2 * PETROL_METER_SECTION + PETROL_METER_HALF_SECTION
            3 -> 3 * PETROL_METER_SECTION + PETROL_METER_HALF_SECTION
            4 -> 4 * PETROL_METER_SECTION + PETROL_METER_HALF_SECTION
            5 -> 1.0
            else -> 0.0
        }
    }
}
