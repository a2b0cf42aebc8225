package de.dortevo.university.consumerkit.slide.game.flashcards

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.constraintlayout.widget.ConstraintLayout

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.Visited
import de.dortevo.university.consumerkit.consumer.NavigationVisibilityListener
import de.dortevo.university.consumerkit.slide.UpdateNavigationSlide
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

/**
 * The ViewHolder class for a flashcard slide; it is just a view with no mechanics of getting the score.
 * The following steps must be done to make flip and audio appear
 *
 * 1. bindSlide()
 * 2. Image is loaded to the coverImageView
 * 3. When user clicks on coverImageView,
 *    flip() and playAudio() are called
 * 4. Updates the visibility of the navigation buttons
 *
 */
class FlashCardViewHolder(
    parentLayout: ConstraintLayout,
    override val content: FlashCardContent
) : BaseViewHolder<FlashCardContent, Visited>, UpdateNavigationSlide {

    private var navigationListener: NavigationVisibilityListener? = null
    private val context: Context = parentLayout.context

    private val audioPlayer: SlideAudioPlayerImpl by lazy { SlideAudioPlayerImpl(context) }

    /**
     * Inflation must run before the findViewById initializers below, because Kotlin runs init
     * blocks and property initializers in declaration order.
     */
    init {
        ConstraintLayout.inflate(context, R.layout.consumer_kit_flash_card, parentLayout)
    }

    private val coverImageView: ImageView = parentLayout.findViewById(R.id.coverImageView)
    private val viewFlipper: ViewFlipper = parentLayout.findViewById(R.id.viewFlipper)
    private val mainTextView: TextView = parentLayout.findViewById<TextView>(R.id.mainTextView)

    /**
     * A new listener is built on each access. onDestroy reads the lazy audioPlayer, so it creates
     * a player if none was made yet, then releases it.
     */
    override fun getSlideLifecycleListener(): SlideLifecycleListener = object : SlideLifecycleListener {
            override fun onDestroy() {
                audioPlayer.release()
                if (viewFlipper.isFlipping) {
                    viewFlipper.stopFlipping()
                }
            }
        }

    override fun isContentValidationBroken(): Boolean {
        return FlashCardContentValidation(content).isValidationBroken()
    }

    override fun bindSlide() {
        // The image is loaded only when present. Text is optional and stays unset
        // when null or empty.
        content.image?.let { Image.loadTo(it, coverImageView) }

        if (content.text != null && content.text.isNotEmpty()) {
            Text.setText(content.text, mainTextView)
        }

        // Every click repeats all three steps, so the audio groups are set and played again on
        // each click.
        coverImageView.setOnClickListener {
            flip()
            playAudio()
            navigationListener?.updateVisibility(true)
        }
    }

    override fun getAnswer(): Answer<Visited> = Answer.visited(content.slideId)

    override fun setNavigationVisibilityListener(listener: NavigationVisibilityListener) {
        navigationListener = listener
    }

    private fun playAudio() {
        audioPlayer.setAudioGroups(content.audioGroups).play()
    }

    private fun flip() {
        // Flipping is one-way: this always shows child index 1, and nothing here returns to child
        // 0.
        viewFlipper.displayedChild = 1
    }
}
