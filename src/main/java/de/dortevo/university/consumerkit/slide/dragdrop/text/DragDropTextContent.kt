package de.dortevo.university.consumerkit.slide.dragdrop.text

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * Up to four sentences; the user drags each answer to its sentence.
 */
data class DragDropTextContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val textToTextDragList: List<TextToTextDrag>,
    val dragDropTextProperties: DragDropTextProperties,
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
