package de.dortevo.university.consumerkit.slide.dragdrop.sequence

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * The user puts the shuffled sentences back into their given order.
 */
data class DragDropSequenceContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val title: String,
    val sentences: List<String>,
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
