package de.dortevo.university.consumerkit.consumer

import android.content.Context
import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.Configuration
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent
import de.dortevo.university.consumerkit.util.getRawResourceUri
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.media.SlideGroupAudioPlayer

/**
 * Plays the audio the consumer owns for the slide on screen: its slide audio, its feedback audio
 * and the right/wrong sound. Slides that play their audio themselves are not controlled here.
 */
class ConsumerAudioController(private val context: Context) {

    private var audioPlayer: SlideAudioPlayerImpl? = null
    private var slideAudioGroups: List<AudioGroup> = emptyList()
    private var feedbackAudioGroups: List<AudioGroup> = emptyList()
    private var isRepeatAllowed = false

    fun bind(content: BaseContent, viewHolder: BaseViewHolder<out BaseContent, *>) {
        clear()
        slideAudioGroups = (content as? ConsumerAudioContent)?.audioGroups ?: emptyList()
        feedbackAudioGroups = (content as? ConsumerFeedbackAudioContent)?.feedbackAudioGroups ?: emptyList()
        isRepeatAllowed = viewHolder.javaClass !in Configuration.noRepeatAudioSlides
    }

    fun hasMediaToControl(): Boolean =
        isRepeatAllowed && SlideGroupAudioPlayer.hasAudio(slideAudioGroups)

    fun playSlideAudio() {
        if (SlideGroupAudioPlayer.hasAudio(slideAudioGroups)) {
            player().setAudioGroups(slideAudioGroups).play()
        }
    }

    fun playFeedbackAudio() {
        if (SlideGroupAudioPlayer.hasAudio(feedbackAudioGroups)) {
            player().setAudioGroups(feedbackAudioGroups).play()
        }
    }

    fun playAnswerResult(isCorrect: Boolean) {
        player().setAudioUri(getRawResourceUri(context, resultSound(isCorrect))).play()
    }

    /**
     * The right/wrong sound first, then the feedback audio.
     */
    fun playFeedbackAudioWithAnswerResult(isCorrect: Boolean) {
        player().setAudioUri(getRawResourceUri(context, resultSound(isCorrect)))
            .setOnCompletionListener { playFeedbackAudio() }
            .play()
    }

    /**
     * Stops what plays; the slide's audio stays bound.
     */
    fun clear() {
        audioPlayer?.release()
    }

    /**
     * Stops and drops the player; a later play builds a new one.
     */
    fun destroy() {
        audioPlayer?.destroy()
        audioPlayer = null
    }

    private fun player(): SlideAudioPlayerImpl =
        audioPlayer ?: SlideAudioPlayerImpl(context).also { audioPlayer = it }

    private fun resultSound(isCorrect: Boolean) =
        if (isCorrect) R.raw.consumer_kit_success else R.raw.consumer_kit_incorrect
}
