package de.dortevo.university.consumerkit.slide.dragdrop.sentencebuilder

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * The user builds correctCombination, in order, from its terms mixed with additionalTerms.
 */
data class SentenceBuilderContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val title: String?,
    val correctCombination: List<String>,
    val feedbackSentence: String,
    val properties: SlideProperties,
    val image: SimpleImage?,
    val additionalTerms: List<String>,
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
