/*
 * Holds the data for a slide on which several answers can be selected: the prompt sentence, the
 * selectable answers, layout properties, optional text, image, video and background colour, and
 * the audio groups for playback and feedback. It implements the shared content interfaces, so
 * generic consumers can read the slide id, order, answer requirement and audio lists without
 * knowing the slide type.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.multipleanswers

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SelectableAnswerData
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.SimpleVideo
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * feedbackImage comes last but has no default, so every construction must supply it, even as null,
 * and callers that skip the defaulted fields before it must pass it by name.
 */
data class MultipleAnswersContent constructor(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val sentence: String,
    val answers: List<SelectableAnswerData>,
    val properties: SlideProperties,
    val text: String? = null,
    val image: SimpleImage? = null,
    val video: SimpleVideo? = null,
    val backgroundColor: String? = null,
    val feedbackImage: SimpleImage?,
) : ConsumerAudioContent, ConsumerFeedbackAudioContent, BaseContent
