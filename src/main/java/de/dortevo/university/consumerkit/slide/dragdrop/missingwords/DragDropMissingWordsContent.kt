package de.dortevo.university.consumerkit.slide.dragdrop.missingwords

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * Data class representing the content of a slide concerned with drag and drop a word combination in the correct position to form a complete sentence.
 *
 * @property fullSentence Complete sentence text.
 * @property correctCombinations Correct word combinations to be dragged and dropped to fill out the sentence.
 * @property additionalTerms Additional terms besides the correct ones.
 * @property audioGroups Audio data for the slide. See [AudioGroup]
 * @property feedbackAudioGroups Audio data for the feedback section of the slide. See [AudioGroup]
 */
data class DragDropMissingWordsContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val fullSentence: String,
    val correctCombinations: List<String>,
    val additionalTerms: List<String>
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
