package de.dortevo.university.consumerkit.slide.game.password

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * The user guesses word letter by letter; hint is shown as help.
 */
data class PasswordGameContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val feedbackAudioGroups: List<AudioGroup>,
    val word: String,
    val hint: String,
    val gameProperties: PasswordGameProperties,
) : BaseContent, ConsumerFeedbackAudioContent
