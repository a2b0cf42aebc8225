/*
 * Holds the data for one windows game slide: the common slide fields, the feedback audio groups,
 * the round and timing settings, and the items whose count must match the rounds.
 */
package de.dortevo.university.consumerkit.slide.game.windows

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

data class WindowsGameContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val feedbackAudioGroups: List<AudioGroup>,
    val gameProperties: WindowsProperties,
    val items: List<WindowsItem>
) : BaseContent, ConsumerFeedbackAudioContent
