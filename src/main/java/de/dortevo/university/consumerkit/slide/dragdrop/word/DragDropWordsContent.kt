package de.dortevo.university.consumerkit.slide.dragdrop.word

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * The user completes correctCombination; the terms at fixedTermsIndexes are given, the others are
 * dragged from themselves mixed with additionalTerms.
 */
data class DragDropWordsContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val correctCombination: List<String>,
    val additionalTerms: List<String>,
    val fixedTermsIndexes: List<Int>,
    val feedbackSentence: String,
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
