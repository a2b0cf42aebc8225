/*
 * Holds the data for a drag-and-drop slide that matches shapes. It combines the shared slide
 * fields with spoken and feedback audio groups.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.matchshapes

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * Unlike the sentence-pair content, this has no shuffle or layout field, and shapePairs is the
 * only field the validator checks.
 */
data class DragDropMatchShapesContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val shapePairs: List<ShapePair>,
) :
    BaseContent,
    ConsumerAudioContent,
    ConsumerFeedbackAudioContent
