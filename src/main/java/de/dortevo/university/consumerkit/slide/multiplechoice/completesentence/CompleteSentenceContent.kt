/*
 * Holds the data for one complete-sentence slide: the expected answer, the additional terms, slide
 * properties, optional media and text, and the audio and feedback audio groups, exposed through
 * BaseContent and the two consumer audio interfaces.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.completesentence

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.SimpleVideo
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * Being a data class, equality and copy cover every field. feedbackImage has no default, so
 * callers must pass it, even as null, unlike the other nullable fields.
 */
data class CompleteSentenceContent(
        override val slideId: Long,
        override val requiresAnswer: Boolean,
        override val order: Int,
        override val audioGroups: List<AudioGroup>,
        override val feedbackAudioGroups: List<AudioGroup>,
        val answer: String,
        val additionalTerms: List<String>,
        val properties: SlideProperties,
        val image: SimpleImage? = null,
        val text: String? = null,
        val video: SimpleVideo? = null,
        val question: String? = null,
        val backgroundColor: String? = null,
        val feedbackImage: SimpleImage?
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
