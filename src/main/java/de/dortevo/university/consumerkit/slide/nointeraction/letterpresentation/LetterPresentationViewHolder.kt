/*
 * Renders a letter presentation slide by inflating its layout into the parent. On bind it sets the
 * text and background colour, then queues a step that starts the slide audio and an optional
 * zoom-in of the text. That same play step runs again on each repeat, restarting the audio and the
 * animation from zero scale. Completing the slide yields a visited answer for its slide id, and
 * validation never fails. The lifecycle listener's destroy step releases the audio player and the
 * text view's animator.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.letterpresentation

import android.content.Context
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.Visited
import de.dortevo.university.consumerkit.slide.RepeatSlide
import de.dortevo.university.consumerkit.util.Color
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.util.getIntegerLong
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.removeAnimatorAndListeners
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import android.view.View

/**
 * ViewHolder that shows the [LetterPresentationContent] slide. It has only the text
 *
 * @constructor returns the slide containing the [content] of the letter presentation
 * It plays the slide audio and, if needed, shows a zoom animation on the text
 * every time the slide is bound or repeated
 */
internal class LetterPresentationViewHolder(
    parentLayout: ConstraintLayout,
    override val content: LetterPresentationContent
) : BaseViewHolder<LetterPresentationContent, Visited>, RepeatSlide {
    private val context: Context = parentLayout.context
    private val textView: TextView
    private val backgroundView: View
    /**
     * Created on first access rather than when the view holder is constructed.
     */
    private val audioPlayer: SlideAudioPlayerImpl by lazy { SlideAudioPlayerImpl(context) }

    init {
        // The views are looked up in parentLayout after inflation, so the inflated layout must
        // contain both ids for these non-null fields.
        View.inflate(
            parentLayout.context,
            R.layout.consumer_kit_letter_presentation,
            parentLayout
        )
        backgroundView = parentLayout.findViewById(R.id.backgroundView)
        textView = parentLayout.findViewById(R.id.textView)
    }

    override fun getSlideLifecycleListener(): SlideLifecycleListener = object : SlideLifecycleListener {
            override fun onDestroy() {
                audioPlayer.destroy()
                textView.removeAnimatorAndListeners()
            }
        }

    override fun isContentValidationBroken(): Boolean {
        return LetterPresentationContentValidator(content).isValidationBroken()
    }

    override fun getAnswer(): Answer<Visited> {
        return Answer.visited(content.slideId)
    }

    override fun onRepeat() {
        playSlideContent()
    }

    override fun bindSlide() {
        Text.setText(content.text, textView)
        backgroundView.setBackgroundColor(Color.forBackground(content.backgroundColor))
        // post queues the play step on the view's message queue, so audio and animation start
        // after bindSlide returns rather than while the text and colour are still being set.
        textView.post {
            playSlideContent()
        }
    }

    private fun playSlideContent() {
        audioPlayer.setAudioGroups(content.audioGroups).play()

        if (content.isAnimated) {
            val animationDuration =
                getIntegerLong(context, R.integer.consumer_kit_show_animation_long)
            textView.apply {
                // Resetting the scale to 0 first makes every play, repeats included, zoom from
                // nothing to full size over the long show-animation duration with a decelerating
                // ease.
                scaleX = 0.0f
                scaleY = 0.0f
                animate().scaleX(1.0f).scaleY(1.0f).setDuration(animationDuration)
                    .setInterpolator(
                        DecelerateInterpolator()
                    )
                    .start()
            }
        }
    }
}
