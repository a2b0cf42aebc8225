/*
 * Holds the data of one drag-and-drop puzzle slide and supplies the properties required by
 * BaseContent and both consumer audio interfaces, so the slide can be handled as generic content.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.puzzle

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

data class DragDropPuzzleContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val image: SimpleImage
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
