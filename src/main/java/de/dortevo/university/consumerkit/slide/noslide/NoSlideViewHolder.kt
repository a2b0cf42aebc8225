/*
 * Shows a placeholder slide with an optional message, gives no real answer and moves on by itself.
 * The constructor inflates the layout into the parent and then may overwrite the sentence text.
 * setNextListener queues the advance on a handler bound to the main looper. The lifecycle
 * listener's onDestroy clears everything still queued on that handler, so a pending advance cannot
 * fire after the slide is destroyed.
 */
package de.dortevo.university.consumerkit.slide.noslide

import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.NotAnswerable
import de.dortevo.university.consumerkit.consumer.OnNextListener
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.NextSlide
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

class NoSlideViewHolder(parentLayout: ConstraintLayout, message: String?) : BaseViewHolder<NoSlideContent, NotAnswerable>, NextSlide {

    /**
     * Fixed content with a negative id and order that needs no answer, whatever the constructor
     * receives.
     */
    override val content = NoSlideContent(-12L, false, -1)

    /**
     * Builds an empty answer from a fixed id, which differs from the content's slideId.
     */
    override fun getAnswer(): Answer<NotAnswerable> = Answer.empty(-10L)

    /**
     * Created on first use, so onDestroy and setNextListener share the same handler.
     */
    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    init {
        ConstraintLayout.inflate(parentLayout.context, R.layout.consumer_kit_no_slide, parentLayout)
        // A null or blank message keeps the sentence text from the inflated layout.
        if (!message.isNullOrBlank()) {
            parentLayout.findViewById<TextView>(R.id.sentenceTextView).text = message
        }
    }

    override fun bindSlide() {
        ConsumerLog.e("Slide ${NoSlideViewHolder::class.java.canonicalName} is shown with answer: ${getAnswer()}")
    }

    override fun getSlideLifecycleListener() = object : SlideLifecycleListener {
        override fun onDestroy() {
            handler.removeCallbacksAndMessages(null)
        }
    }

    // Moves on to the next slide on its own after five seconds
    override fun setNextListener(listener: OnNextListener) {
        // Each call queues another advance, and earlier ones stay queued until onDestroy clears
        // them.
        handler.postDelayed({ listener.onNextSlide() }, 5_000)
    }

    /**
     * The content is fixed, so validation never reports it as broken.
     */
    override fun isContentValidationBroken(): Boolean = false
}
