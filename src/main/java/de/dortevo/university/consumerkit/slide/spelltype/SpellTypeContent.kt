package de.dortevo.university.consumerkit.slide.spelltype

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * The user types the answer missing from sentence; correctVariations are accepted as well.
 */
data class SpellTypeContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val question: String?,
    val sentence: String,
    val answer: String,
    val correctVariations: List<String>,
    val properties: SlideProperties,
    val image: SimpleImage?,
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
